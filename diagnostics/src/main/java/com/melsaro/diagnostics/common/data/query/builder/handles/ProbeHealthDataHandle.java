package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.ProbeHealthData;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataLocation;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.net.query.ProbeHealthHelper;

/**
 * Data handle for querying probe health data.
 */
public class ProbeHealthDataHandle extends DataHandle<ProbeHealthData> {
    /**
     * Handle for one probe's health; cached forever and refreshed every 600 seconds.
     */
    private final String probeName;
    private final String hostName;
    private final byte probeType;
    private String query;


    /**
     * Creates a new data handle for the location of the server pointed to by the
     * specified data source and for information on the probe with the specified
     * name and type on the specified host.
     * @param dataSource    The data source to send data to.
     * @param probeName     The name of the probe to search for.
     * @param hostName      The host that the probe is running on, which needs to match
     * the specified probe name.
     * @param probeType     The probe type.
     */
    ProbeHealthDataHandle (DataSource dataSource, String probeName,
                           String hostName, byte probeType) {
        super(dataSource);
        this.probeName = probeName;
        this.hostName = hostName;
        this.probeType = probeType;
    }

    public int getUpdateFrequency() {
        return 10 * 60;
    }

    public int getCacheValidityLength() {
        return Integer.MAX_VALUE;
    }

    /**
     * Built lazily once from the name, host and type through ProbeHealthHelper.
     */
    public String getQuery() {
        if(this.query == null) {
            this.query = ProbeHealthHelper.createQuery(this.probeName, this.hostName,
                    this.probeType);
        }
        return this.query;
    }

    /**
     * Equality ignores probeType, so handles that differ only in type are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ProbeHealthDataHandle)) {
            return false;
        }
        ProbeHealthDataHandle other = (ProbeHealthDataHandle) obj;
        return this.probeName.equals(other.probeName) &&
                this.hostName.equals(other.hostName);
    }

    /**
     * Formats the location as "name:port", for example "host:2006".
     */
    public String getDataSourceLocation() {
        DataLocation location = this.dataSource.getLocation();
        return location.getLocationName() + ":" + location.getLocationPort();
    }

    /**
     * Hashes the query, which also depends on probeType, so two equal handles can have different
     * hash codes.
     */
    public int hashCode() {
        return getQuery().hashCode();
    }
    
}
