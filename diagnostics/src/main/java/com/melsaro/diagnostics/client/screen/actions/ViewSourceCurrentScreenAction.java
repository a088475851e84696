/*
 * Shows the XML of the screen in view in a modal, read-only text window. It takes the last feature
 * from the navigator's context iterator and, only if that is a Screen, builds a dialog with a
 * wrapped monospaced text area in a scroll pane and an OK button that hides the dialog; otherwise
 * it logs a severe message with a stack trace.
 */
package com.melsaro.diagnostics.client.screen.actions;

import com.jidesoft.swing.JideSwingUtilities;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.screen.ScreenFactory;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ViewSourceCurrentScreenAction extends AbstractAction implements SolutionElement, ScreenAction {
  private final IResourceManager	resources;
	private final SolutionNavigator	navigator;
	private final SideBar						sideBar;
  private final ScreenFactory	    screenFactory;

	public ViewSourceCurrentScreenAction(IResourceManager resources,
																       SolutionNavigator navigator,
																       ScreenFactory screenFactory,
																       SideBar sideBar) {
		super(resources.getString("sidebar.view_source"));
		this.resources = resources;
		this.navigator = navigator;
		this.sideBar = sideBar;
    this.screenFactory = screenFactory;
    putValue(TYPE_KEY, VIEW_SOURCE_SCREEN);
		putValue(SMALL_ICON, Icons.VIEW_SOURCE_SCREEN);
	}

	public void actionPerformed(ActionEvent actionEvent) {
    final Iterator<Feature>	iterator = navigator.getContextIterator();
    Feature featureToEdit = null;
    // Walking to the end leaves featureToEdit holding the final context element; an empty context
    // leaves it null.
    while (iterator.hasNext()) {
      featureToEdit = iterator.next();
    }
    if (null != featureToEdit &&
        featureToEdit instanceof Screen) {
      // The owner frame is found from the component that fired the event, and the third argument
      // makes the dialog modal, so showing it blocks until OK hides it. The title reads "View
      // source - " followed by the screen's short title.
      final JDialog jd = new JDialog(
          JOptionPane.getFrameForComponent((Component) actionEvent.getSource()),
          "View source - " + featureToEdit.getDescription().getShortTitle(),
          true
      );

      jd.getContentPane().setLayout(new BorderLayout());
      // The 80 rows by 40 columns only set a preferred size; setSize below fixes the window at 500
      // by 400 pixels and the scroll pane handles overflow. The monospaced font keeps the text
      // area's current size.
      final JTextArea jta = new JTextArea(80,40);
      jta.setFont(new Font("monospaced",Font.PLAIN,jta.getFont().getSize()));
      jta.setText(featureToEdit.toXML());
      jta.setLineWrap(true);
      jta.setEditable(false);

      final JPanel okCancel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      jd.getContentPane().add(new JScrollPane(jta), "Center");
      jd.getContentPane().add(okCancel, "South");

      final JButton okButton = new JButton(resources.getString("sidebar.ok"));
      okCancel.add(okButton);
      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jd.setVisible(false);
        }
      });

      jd.doLayout();
      jd.setSize(500, 400);
      // Making OK the default button lets Enter close the dialog; centering happens after setSize
      // so it uses the final 500 by 400 size.
      jd.getRootPane().setDefaultButton(okButton);
      JideSwingUtilities.centerWindow(jd);
      jd.show(true);
    } else {
      Loggers.USER_INTERFACE.severe("Unable to edit a non-Screen feature: " + featureToEdit, new Throwable());
    }
	}
}
