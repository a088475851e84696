/*
 * Swing action labelled from the "reset_action.*" resource keys that calls resetAggregateInfo on
 * the shared DataSource each time it fires.
 */
package com.melsaro.diagnostics.client.solution.developer.actions;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action which tells our data source to reset its aggregate information.
 * 
 */
public class ResetAction extends AbstractAction implements SolutionElement {

    private final DataSource control;

    /**
     * The name and short description are read once, when the action is constructed.
     */
    public ResetAction(DataSource dataSource, IResourceManager resourceManager) {
        control = dataSource;        
        putValue(Action.NAME, resourceManager.getString("reset_action.name"));
        putValue(Action.SMALL_ICON, Icons.DELETE);
        putValue(Action.SHORT_DESCRIPTION, resourceManager.getString("reset_action.short_description"));
    }
    
    /**
     * Every call reaches the data source, whether it comes from a button or directly, and whether
     * or not the action is currently enabled.
     */
    public void actionPerformed(ActionEvent ae) {
        control.resetAggregateInfo();
    }
}
