/*
 * Swing action labelled from the "threadtool_action.*" resource keys that calls threadTool on the
 * shared DataSource when triggered. Like HeapDumpAction, it is not a SolutionElement.
 */
package com.melsaro.diagnostics.client.solution.developer.actions;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action which invokes the thread tool on our application.
 * 
 */
public class ThreadToolAction extends AbstractAction {

    private final DataSource control;

    public ThreadToolAction(DataSource dataSource, IResourceManager resourceManager) {
        this.control = dataSource;
        putValue(Action.NAME, resourceManager.getString("threadtool_action.name"));
        putValue(Action.SMALL_ICON, Icons.DUMP);
        putValue(Action.SHORT_DESCRIPTION, resourceManager.getString("threadtool_action.short_description"));
    }

    public void actionPerformed(ActionEvent e) {
        // While the action is disabled, it ignores direct calls to actionPerformed as well as
        // button presses.
        if (isEnabled()) {
            control.threadTool();
        }
    }
}
