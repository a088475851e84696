package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpUnauthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The control operations of a DataSource, kept in a separate interface.
 */
public interface DataSourceControls {

    /**
     * The boolean results are status flags chosen by each implementation.
     */
    public boolean refreshData();

    public boolean resetAggregateInfo();

    /**
     * Requests a garbage collection run.
     */
    public boolean runGC();

    public boolean fetchMemoryUsage() throws IOException;

    public boolean fetchLayerTrend() throws IOException;

    public boolean fetchMetrics() throws IOException;

    public boolean heapDump();

    /**
     * Switches the data source to the given slice.
     */
    public void changeSlice(String sliceName) throws IOException;

    public boolean threadTool();
    /**
     * Closes the data source.
     */
    public void close();

    /**
     * Returns the location where this DataSource is trying
     * to connect to.
     */
    public DataLocation getLocation();

    /**
     * Contact the server for new information about a new data model.
     *
     * @param dataModel the handle whose data is fetched
     * @param location the location to contact
     * @param parameters the request parameters
     */
    public <DATA_TYPE> Object fetchData( DataHandle<DATA_TYPE> dataModel,
                                         String location,
                                         Map<String,List<String>> parameters
    ) throws IOException;

    /**
     * Returns the update frequency for the given datahandle.
     */
    public <DATA_TYPE> int getUpdateFrequency(DataHandle<DATA_TYPE> dh);

    /**
     * This method is to grab the SessionData out of the HTTPSession variables
     * passed back by the login.  This SessionData contains the user's customer,
     * username, and ID number.
     * @return SessionData the session data of the current user
     */
    SessionData getSessionData() throws HttpForbiddenException,
        HttpUnauthorizedException, IOException;

    /**
     * Fetches LWMD data and reports whether the request was made.
     */
    public boolean fetchLWMDData() throws IOException;

    /**
     * Triggers establishing a new baseline.
     * @return boolean indicates success of the operation
     * @throws IOException network failure
     */
    public boolean manualLWMDBaseline() throws IOException;

}
