package com.melsaro.diagnostics.client.datasource;

import java.io.IOException;

/**
 * Describes where a DataSource gets its data from, and allows connecting to
 * that location.
 */
public interface DataLocation {

    /**
     * Connecting hands back the controls of the new connection, and the given listener receives
     * its data.
     */
    public DataSourceControls connect(DataListener l) throws IOException;

    /**
     * Returns a location for the named slice.
     */
    public DataLocation slice(String sliceName);

    public boolean equals(Object obj);

    public int hashCode();

    public String toString();

    public String getLocationName();

    public int getLocationPort();
}
