/*
 * Fixed handle for the health endpoint returning raw bytes. The query is a constant REST path set
 * on first use, the update frequency is 60, the cache validity length is 0, and the hash code
 * comes from that query.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

public class SystemHealthDataHandle extends DataHandle<byte[]> {
    private String query;

    public SystemHealthDataHandle(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public String getQuery() {
        // Lazily fills the field; nothing else writes it, so every instance yields the same path.
        if (query == null) {
            query = "/rest/health";
        }
        return query;
    }

    @Override
    public int getUpdateFrequency() {
        return 60;
    }

    @Override
    public int getCacheValidityLength() {
        // A cache validity length of 0, whereas the user technology types handle uses
        // Integer.MAX_VALUE.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SystemHealthDataHandle)) {
            return false;
        }

        SystemHealthDataHandle other = (SystemHealthDataHandle) obj;

        if (getQuery().equals(other.getQuery())) {
            return true;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Every instance has the same fixed query and so the same hash code.
        return getQuery().hashCode();
    }
}
