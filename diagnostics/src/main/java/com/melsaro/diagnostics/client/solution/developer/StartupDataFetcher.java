package com.melsaro.diagnostics.client.solution.developer;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.solution.SolutionElement;

import mercury.picocontainer.Startable;

/**
 * A component just so that we can have the data source spring into life
 * without relying on some GUI element kicking it off.
 * 
 */
public class StartupDataFetcher implements SolutionElement, Startable {
    
    private DataSource dataSource;
    
    public StartupDataFetcher(DataSource control) {
        this.dataSource = control;
    }
    
    /**
     * Runs when the container starts this component, so the first data load does not wait for a
     * user action or a view to request it.
     */
    public void start() {
        dataSource.refreshData();
    }
    
    public void stop() {
    }
}
