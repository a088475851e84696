package com.melsaro.diagnostics.client.feature.error;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.client.gui.swing.PrettyCenteredMessageJPanel;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.BorderLayout;

/**
 * A modal error dialog.
 */
public class ErrorDialog extends PDialog {

    /**
     * Construct the error dialog.
     * 
     * @param external Used to extract the parent frame.
     * @param exception Displays the message of the exception in a message to the user.
     */
    public ErrorDialog(ExternalEnvironment external, Exception exception) {
        // The third argument makes the dialog modal, so showing it blocks input to the parent
        // frame until it is closed.
        super(external.getFrame(), "Error", true);
        getContentPane().setLayout(new BorderLayout());

        IResourceManager resourceManager = ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));
        // The exception message is passed as the single format argument; a null message is still
        // passed through as the argument.
        String errorText = resourceManager.getFormattedString("error_dialog.message", new String[]{exception.getMessage()});
        getContentPane().add(new PrettyCenteredMessageJPanel(errorText, 50));

        // Lets the Escape key dismiss the dialog.
        setEscapeHidesDialog();
    }
}
