/*
 * Requests run information for the run id held in a grouping, refreshed every 15 seconds, with
 * cached data valid for twice that, 30 seconds.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.data.graph.node.GroupBy;

public class RunInfoHandle extends DataHandle {
    private GroupBy groupBy;

    public RunInfoHandle(GroupBy groupBy) {
        if (groupBy == null) {
            throw new NullPointerException("Cannot create a RunInfoHandle without a runID.");
        } 
        this.groupBy = groupBy;
    }
    
	/**
	 * Rebuilt on each call; the run id value is appended as returned, without encoding.
	 */
	public String getQuery() {
	    return new StringBuffer()
	        .append("/topaz/appmon/tcAPI?action=getRunInfo&run_name=")
	        .append(groupBy.getValueForKey("runId")).toString();
	}

    public int hashCode() {
        return groupBy.hashCode();
    }
    /**
     * Handles compare by grouping; any object that is not a RunInfoHandle, including null, gives
     * false.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof RunInfoHandle)) return false;
        RunInfoHandle newHandle = (RunInfoHandle)obj;
        return newHandle.groupBy.equals(groupBy);
    }

    public int getUpdateFrequency() {
        return 15;
    }
    public int getCacheValidityLength() {
        return 2 * getUpdateFrequency();
    }
}
