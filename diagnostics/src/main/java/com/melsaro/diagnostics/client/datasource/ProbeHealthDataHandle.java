/*
 * Requests health data for one probe on one host, building its query once with the unknown probe
 * type and passing itself to its data source to run. Handles compare equal by probe and host name.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.data.ProbeHealthData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.net.query.ProbeHealthHelper;

public class ProbeHealthDataHandle extends DataHandle<ProbeHealthData> {
	private final String probeName;
	private final String hostName;
	private final DataSource dataSource;
	private String query;
	
	public ProbeHealthDataHandle(String probeName, String hostName, DataSource dataSource) {
		this.probeName = probeName;
		this.hostName = hostName;
		this.dataSource = dataSource;
	}

	public int getUpdateFrequency() {
		// 10 * 60 sec = 10 min = 600 sec
		return 10 * 60;
	}

	/**
	 * Cached results do not expire in practice, since the validity length is the largest int.
	 */
	public int getCacheValidityLength() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getQuery() {
		// Built on first use and kept; probeName and hostName are final, so the cached query
		// matches them.
		if (query == null) {
			query = ProbeHealthHelper.createQuery(probeName, hostName, ProbeData.UNKNOWN_PROBE_TYPE);
		}
		
		return query;
	}
	
	public void execute(DataHandleListener<ProbeHealthData> listener) {
		dataSource.execute(this, listener);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof ProbeHealthDataHandle)) {
			return false;
		}
		
		ProbeHealthDataHandle other = (ProbeHealthDataHandle) obj;
		return probeName.equals(other.probeName) && hostName.equals(other.hostName);
	}
	
	/**
	 * Formats the data source location as name:port, so host "srv1" with port 8080 gives
	 * "srv1:8080".
	 */
	public String getDataSourceLocation() {
		DataLocation location = dataSource.getLocation();
		
		return new StringBuffer().append(location.getLocationName()).
				append(":").append(location.getLocationPort()).toString();
	}

	@Override
	public int hashCode() {
		return getQuery().hashCode();
	}
}
