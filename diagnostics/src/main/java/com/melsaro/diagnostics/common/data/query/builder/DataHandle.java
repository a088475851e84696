package com.melsaro.diagnostics.common.data.query.builder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This abstract class is designed to encapsulate how to request, cache and listen for data from a server.<br>
 */
public abstract class DataHandle<DATA_TYPE> {

    /**
     * Default cap on how many data points a handle asks for; subclasses read it, nothing in this
     * class uses it.
     */
    protected static final int DEFAULT_MAX_DATA_POINTS = 80;

    protected final DataSource dataSource;

    /**
     * @param dataSource is the source of data for this handle
     */
    protected DataHandle(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public abstract String getQuery();

    public String getPathArgs() {
        return "";
    }

    /**
     * Handles act as cache and listener keys in the data source, so equal queries must give equal
     * hashes.
     */
    public abstract int hashCode();

    public abstract boolean equals(Object obj);

    public abstract int getUpdateFrequency();

    /**
     * Asks the data source for the multiplier instead of storing one, so each source can scale the
     * refresh rate per handle.
     */
    public double getUpdateFrequencyMultiplyer() {
        return dataSource.getUpdateFrequencyMultiplier(this);
    }

    public abstract int getCacheValidityLength();

    /**
     * Shows the URL-decoded query so logs are readable. If the decode fails, the raw query string
     * is returned instead.
     */
    public String toString() {
        final String decodedQuery;
        try {
            decodedQuery = URLDecoder.decode(getQuery(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return getQuery();
        }
        return decodedQuery;
    }

    /**
     * Request method code passed to the data source; a subclass that overrides getMethod must also
     * override getContent.
     */
    public int getMethod() {
        return 1;
    }

    /**
     * The base handle has no body to send, so calling this without an override is an error.
     */
    public byte[] getContent() {
        throw new IllegalStateException();
    }

    /**
     * @param listener to be called on completion of query execution
     */
    public void execute(final DataHandleListener<DATA_TYPE> listener) {
        dataSource.execute(this, listener);
    }

    /**
     * Registers a listener to be called when the result of this handle are available without waiting for other
     * handles to be completed.
     *
     * @param listener to be called
     */
    public final void addListener(final DataHandleListener<DATA_TYPE> listener) {
        // there is no point in waiting if we don't have a dependent handle
        addListener(listener, null);
    }

    /**
     * Registers a listener to be called after alignWithHandle completed so the result of this query are available
     * immediately.
     *
     * @param listener        to be called
     * @param alignWithHandle is the handle we want to load before us to avoid loading the same data twice.
     */
    public void addListener(
        final DataHandleListener<DATA_TYPE> listener,
        final DataHandle<DATA_TYPE> alignWithHandle) {
        // The data source does the registration; alignWithHandle may be null, which means there is
        // nothing to wait for.
        dataSource.addListener(this, listener, alignWithHandle);
    }

    /**
     * Stops sending new updates to this listener.
     *
     * @param listener to removed
     */
    public void removeListener(final DataHandleListener<DATA_TYPE> listener) {
        // Removal goes by listener only, so one listener registered on several handles is dropped
        // from all of them.
        dataSource.removeListener(listener);
    }

}
