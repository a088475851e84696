package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;

/**
 * Describes where a server lives and connects to it; it is a value type used as a key, so equals
 * and hashCode must agree.
 */
public interface DataLocation {

    /**
     * Creates a DataSource based on this location.
     *
     * @param listener        for asynchronous data changes
     * @param nodeDataFactory is the factory this source will use to create nodes.
     * @return the DataSource this location describes
     * @throws IOException
     */
    DataSourceControls connect(
        final DataListener listener,
        final NodeDataFactory nodeDataFactory
    ) throws IOException;

    /**
     * Returns a location that addresses the named slice of this location's data.
     */
    DataLocation slice(String sliceName);

    boolean equals(Object obj);

    int hashCode();

    /**
     * @return a human readable representation of this data location, i.e. the server address.
     */
    String toString();

    /**
     * @return the name of the protocol to be used by this data location, i.e. http.
     */
    String getProtocolName();

    /**
     * @return the name of the location associated with this data location, i.e. the server host name
     */
    String getLocationName();

    /**
     * @return the port this location uses.
     */
    int getLocationPort();

    /**
     * @return where this server is running the web-application
     */
    String getPathPrefix();
}
