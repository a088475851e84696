/*
 * Fixed handle for the user-defined technology types endpoint returning raw bytes. The query is a
 * constant REST path set on first use, the update frequency is 30 * 60, the cache validity length
 * is Integer.MAX_VALUE, and the hash code comes from that query.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

public class UserDefinedTechnologyTypesDataHandle extends DataHandle<byte[]> {
    private String query;

    public UserDefinedTechnologyTypesDataHandle(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public String getQuery() {
        if (query == null) {
            // Lazily fills the field; nothing else writes it, so every instance yields the same
            // path.
            query = "/rest/technologytypes/user";
        }
        return query;
    }

    @Override
    public int getUpdateFrequency() {
        return 30 * 60; // 30 min
    }

    @Override
    public int getCacheValidityLength() {
        // The largest value an int can hold, in contrast to the health handle's 0.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UserDefinedTechnologyTypesDataHandle)) {
            return false;
        }

        UserDefinedTechnologyTypesDataHandle other = (UserDefinedTechnologyTypesDataHandle) obj;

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
