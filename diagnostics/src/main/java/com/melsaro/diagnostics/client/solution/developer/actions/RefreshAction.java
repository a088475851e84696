/*
 * Swing action that asks the DataSource to refresh its data and then stays disabled for five
 * seconds, so repeated clicks cannot fire refreshes back to back. A short-lived background thread
 * does the re-enabling.
 */
package com.melsaro.diagnostics.client.solution.developer.actions;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * An action which tells our data source to refresh its data.
 * 
 */
public class RefreshAction extends AbstractAction implements SolutionElement {

    /**
     * Time in milliseconds for which the action stays disabled after a refresh.
     */
    private static final long REFRESH_DELAY_MILLISECONDS = 5000;
    
    private final DataSource control;
    
    public RefreshAction(DataSource dataSource, IResourceManager resourceManager) {
        this.control = dataSource;
        putValue(Action.NAME, resourceManager.getString("refresh_action.name"));
        putValue(Action.SMALL_ICON, Icons.REFRESH);
        putValue(Action.SHORT_DESCRIPTION, resourceManager.getString("refresh_action.short_description"));
    }
    
    public void actionPerformed(ActionEvent ae) {
        // The action is disabled before the refresh starts, so a second trigger within the window
        // fails this check; a click at time 0 leaves the action disabled until about 5000 ms
        // later.
        if(isEnabled()) {
            setEnabled(false);
            startEnablingThread();
            control.refreshData();
        }
    }
    
    public void startEnablingThread() {
        Runnable enablementDelayer = new Runnable() {
            public void run() {
                try {
                    // An interrupt ends the wait early, and the action is then re-enabled before
                    // the full delay has passed.
                    Thread.sleep(REFRESH_DELAY_MILLISECONDS);
                } catch(InterruptedException ie) { 
                    //we don't care
                }                
                
                // setEnabled notifies property change listeners that update buttons, so it runs on
                // the Swing event thread rather than on this worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setEnabled(true);
                    }
                });
            }
        };

        new Thread(enablementDelayer).start();
    }
}
