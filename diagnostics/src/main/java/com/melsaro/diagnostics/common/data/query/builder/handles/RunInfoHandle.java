/*
 * Asks the tcAPI endpoint for information about one run, whose name is the group-by's "runId"
 * value. Equality and hashing both delegate to the group-by. It refreshes every 15 seconds, and
 * results stay valid for two refresh periods.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

public class RunInfoHandle extends DataHandle<IRun> {
    private GroupBy groupBy;

    public RunInfoHandle(DataSource dataSource, GroupBy groupBy) {
        super(dataSource);
        // A null group-by is rejected here because getQuery, equals and hashCode all dereference
        // it.
        if(groupBy == null) {
            throw new NullPointerException("Cannot create a RunInfoHandle without a runID.");
        }
        this.groupBy = groupBy;
    }

    public String getQuery() {
        // Rebuilt on each call, with the value appended as is, e.g. runId "r1" gives
        // "...&run_name=r1".
        return "/topaz/appmon/tcAPI?action=getRunInfo&run_name=" + groupBy.getValueForKey("runId");
    }

    public int hashCode() {
        // Consistent with equals, since both use only the group-by.
        return groupBy.hashCode();
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof RunInfoHandle)) {
            return false;
        }
        RunInfoHandle newHandle = (RunInfoHandle)obj;
        return newHandle.groupBy.equals(groupBy);
    }

    public int getUpdateFrequency() {
        return 15; // seconds
    }

    public int getCacheValidityLength() {
        // 2 * 15 = 30 seconds, so a result survives one missed refresh.
        return 2 * getUpdateFrequency(); // seconds
    }
}
