/*
 * Swing action labelled from the "heapdump_action.*" resource keys that asks the DataSource for a
 * heap dump when triggered. Unlike the refresh, reset and GC actions, it is not a SolutionElement.
 */
package com.melsaro.diagnostics.client.solution.developer.actions;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action which writes the heap dump on our application.
 * 
 */
public class HeapDumpAction extends AbstractAction {

    private final DataSource control;

    public HeapDumpAction(DataSource dataSource, IResourceManager resourceManager) {
        this.control = dataSource;
        putValue(Action.NAME, resourceManager.getString("heapdump_action.name"));
        putValue(Action.SMALL_ICON, Icons.DUMP);
        putValue(Action.SHORT_DESCRIPTION, resourceManager.getString("heapdump_action.short_description"));
    }

    public void actionPerformed(ActionEvent e) {
        // This check skips the dump while the action is disabled, which matters for callers that
        // invoke actionPerformed directly rather than through a button.
        if (isEnabled()) {
            control.heapDump();
        }
    }
}
