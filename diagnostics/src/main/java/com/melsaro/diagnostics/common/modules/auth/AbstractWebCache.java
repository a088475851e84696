package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.net.server.IServerLocator;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the caches that ask the Diagnostics server about users: cached entries are
 * revalidated by the shared scheduler while they are in use and dropped when they are not.
 */
public abstract class AbstractWebCache {

    /** Thrown when no server is known to ask. */
    public static class NotConnectedException extends Exception {
        private static final long serialVersionUID = 1L;

        public NotConnectedException(String message) {
            super(message);
        }
    }

    /** cached entries by key; access is guarded by the subclass */
    protected final Map<Object, Object> cache = new HashMap<Object, Object>();

    /** runs the revalidation of cached entries */
    protected final InfrequentEventScheduler scheduler = InfrequentEventScheduler.getSharedInstance();

    /** how long (ms) an entry is kept and revalidated after its last use */
    protected final long accessTimeout;

    /** the least time (ms) between two validations of the same entry */
    protected final long minTimeBetweenValidationAttempts;

    /** whether an entry validated before is kept while the server cannot be reached */
    protected final boolean ignoreConnectionErrors;

    protected final IServerLocator serverLocator;

    protected AbstractWebCache(PropertiesUtil properties, IServerLocator serverLocator) {
        this.serverLocator = serverLocator;
        this.accessTimeout = properties.getProperty("webcache.access.timeout", 300000L);
        this.minTimeBetweenValidationAttempts = properties.getProperty("webcache.validation.interval.min", 5000L);
        this.ignoreConnectionErrors = properties.getProperty("webcache.ignore.connection.errors", false);
    }

    /**
     * @return the URL of the server the entries are validated with
     * @throws NotConnectedException when no server is known
     */
    protected URL getBaseURL() throws NotConnectedException {
        RemoteServer server = serverLocator == null ? null : serverLocator.getServer();
        if (server == null) {
            throw new NotConnectedException("No Diagnostics server");
        }
        try {
            return new URL(server.getComponentUrl());
        } catch (MalformedURLException e) {
            throw new NotConnectedException(e.getMessage());
        }
    }
}
