/*
 * Swing action whose name, icon and tooltip come from the "gc_action.*" resource keys, and which
 * calls runGC on the shared DataSource each time it is triggered.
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
 * An action which runs the garbage collector on our application. 
 *
 */
public class GcAction extends AbstractAction implements SolutionElement {
    
    private final DataSource control;
    
    /**
     * The label and tooltip are looked up once here, so later changes to the resources do not
     * reach an action that already exists.
     */
    public GcAction(DataSource dataSource, IResourceManager resourceManager) {
        this.control = dataSource;        
        putValue(Action.NAME, resourceManager.getString("gc_action.name"));
        putValue(Action.SMALL_ICON, Icons.GC);
        putValue(Action.SHORT_DESCRIPTION, resourceManager.getString("gc_action.short_description"));
    }
    
    public void actionPerformed(ActionEvent e) {
        control.runGC();
    }
}
