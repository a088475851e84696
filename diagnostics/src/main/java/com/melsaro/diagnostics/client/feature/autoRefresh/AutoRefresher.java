/*
 * Refreshes a data source periodically by registering a Runnable with the shared infrequent-event
 * scheduler on start and removing that same instance on stop. Each run calls refreshData on the
 * source given at construction.
 */
package com.melsaro.diagnostics.client.feature.autoRefresh;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;

import mercury.picocontainer.Startable;

public class AutoRefresher implements SolutionElement, Startable {

    private DataSource control;
    private Refresher refresher;

    public AutoRefresher(DataSource theControl) {
        control = theControl;
        refresher = new Refresher();
    }

    public void start() {
        // The refresher is kept in a field so stop() removes exactly the instance that start()
        // added.
        InfrequentEventScheduler.getSharedInstance().addEvent(refresher, 5);
    }

    public void stop() {
        InfrequentEventScheduler.getSharedInstance().removeEvent(refresher);
    }

    private class Refresher implements Runnable {
        public void run() {
            control.refreshData();
        }
    }
}
