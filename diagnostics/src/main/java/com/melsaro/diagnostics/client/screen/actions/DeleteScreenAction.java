/*
 * Asks the user to confirm and, only on a Yes answer, deletes the one screen the action was built
 * for; the constructor sets the action's label, type tag and icon.
 */
package com.melsaro.diagnostics.client.screen.actions;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class DeleteScreenAction extends AbstractAction implements ScreenAction {
	private final Screen									screen;
	private final IResourceManager				resources;
	private final ExternalEnvironment			externalEnvironment;

	/**
	 * Package-private, so instances are made by code in this package; the same resource key
	 * supplies both the action label and the dialog title.
	 */
	DeleteScreenAction(Screen screen, IResourceManager resources, ExternalEnvironment externalEnvironment) {
		super(resources.getString("screen.delete.title"));
		this.screen = screen;
		this.resources = resources;
		this.externalEnvironment = externalEnvironment;
    putValue(TYPE_KEY, DELETE_SCREEN);
		putValue(SMALL_ICON, Icons.DELETE_SCREEN);
	}

	public void actionPerformed(ActionEvent actionEvent) {
		final int confirm =
			JOptionPane.showConfirmDialog(
				externalEnvironment.getFrame(),
				resources.getString("screen.delete.message"),
				resources.getString("screen.delete.title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// A No answer or closing the dialog gives a value other than YES_OPTION, so the screen is
		// left untouched.
		if (JOptionPane.YES_OPTION == confirm) {
			screen.delete();
		}
	}

}
