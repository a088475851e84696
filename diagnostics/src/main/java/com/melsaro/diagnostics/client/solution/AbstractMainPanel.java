/*
 * Base Swing panel for a solution's main view. It keeps the tool bar given at construction for
 * subclasses, and its constructor posts a status message carrying the application version to the
 * external environment.
 */
package com.melsaro.diagnostics.client.solution;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import javax.swing.JPanel;

public class AbstractMainPanel extends JPanel implements SolutionElement {

    private final ToolBar toolBar;

    /**
     * Constructor. Shows the versioned status message in the external environment.
     */
    public AbstractMainPanel(ExternalEnvironment extEnv, ToolBar toolbar) {
        toolBar = toolbar;

        // The status text comes from the resource bundle keyed by ResourceManagerKey, with the
        // version string as its single format argument.
        IResourceManager resources =
                ResourceManager.getResourceManager(ResourceManagerKey.class);
        String version = Version.getVersion();
        String status = resources.getFormattedString
                ("diagnostics_status_message",
                 new String[]{ version });
        extEnv.showStatus(status);
    }

    /**
     * Gives subclasses the tool bar passed to the constructor; the field is final, so it is never
     * replaced.
     */
    protected ToolBar getToolBar() {
        return toolBar;
    }

    public void setVisible(boolean visible) {
        // only showing is passed on; requests to hide are ignored
        if (visible) {
            requestFocusInWindow();
            super.setVisible(visible);
        }
    }

} // .. end of class AbstractMainPanel
