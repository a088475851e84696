/*
 * Connects to one data location. run opens a data source through the DataSourceManager, closes any
 * source it opened before, keeps the new one and tells listeners. If opening fails, it reports the
 * exception to listeners instead. stop unregisters the connector from the shared
 * InfrequentEventScheduler and closes the held source.
 */
package com.melsaro.diagnostics.client.solution;

import com.melsaro.diagnostics.client.datasource.DataLocation;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.DataSourceManager;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.listenable.EventListenable;

/**
 * Opens a data source for a data location and notifies listeners of the result.
 */
public class DataLocationConnector implements Runnable {

    public static interface Listener {

        public void connected(DataLocation dataLocation,
                              DataSource dataSource);

        public void connectionFailed(DataLocation dataLocation,
                Exception e);
    }

    private final DataSourceManager dataSourceManager;

    private final DataLocation dataLocation;

    /**
     * Holds the registered Listener instances; run reports to all of them through
     * getInputListener.
     */
    private final EventListenable<Listener> connectionEventManager;

    private DataSource dataSource = null;

    DataLocationConnector(DataSourceManager dataSourceManager,
                          DataLocation dataLocation) {
        this.dataSourceManager = dataSourceManager;
        this.dataLocation = dataLocation;
        this.connectionEventManager =
                new EventListenable<Listener>(Listener.class, 1);
    }

    public void addListener(Listener listener) {
        connectionEventManager.addListener(listener);
    }

    public void removeListener(Listener listener) {
        connectionEventManager.removeListener(listener);
    }

    public void run() {
        try {
            // The new source is opened before the lock is taken, so the old source stays open
            // until the new one exists.
            DataSource newDataSource = dataSourceManager.openDataSource
                    (dataLocation);
            synchronized (this) {
                close();
                this.dataSource = newDataSource;
            }
            // The connector leaves the scheduler only on success; after a failure it stays
            // registered and the previous source stays open.
            InfrequentEventScheduler.getSharedInstance().removeEvent(this);
            connectionEventManager.getInputListener()
                    .connected(dataLocation, dataSource);
        } catch (Exception e) {
            connectionEventManager.getInputListener()
                    .connectionFailed(dataLocation, e);
        }
    }

    private synchronized void close() {
        if (dataSource != null) {
            dataSourceManager.closeDataSource(dataSource);
            dataSource = null;
        }
    }

    /**
     * Calling stop again does nothing more, since close clears the field after closing.
     */
    public void stop() {
        InfrequentEventScheduler.getSharedInstance().removeEvent(this);
        close();
    }

} // .. end of class DataLocationConnector
