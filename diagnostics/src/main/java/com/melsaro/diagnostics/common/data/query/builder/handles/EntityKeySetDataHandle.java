/*
 * Fetches a set of entity keys under the "nodedata" action, optionally narrowed to one data handle
 * type and holding a filter set. The path is the inherited path, extended by a type segment and
 * path parameters only when a type was given. Polling is never more frequent than 30.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;

import java.util.Set;

public class EntityKeySetDataHandle extends EnterpriseServerDataHandle<Set<EntityKey>> {

    /**
     * May be null, in which case buildPath returns the bare inherited path.
     */
    private DataHandleFactory.DataHandleType type;

    public EntityKeySetDataHandle(SummaryDataHandle parent, DataHandleFactory.DataHandleType type, FilterSet filterSet) {
        super(parent);
        this.type = type;
        this.filterSet = filterSet;
        setAction("nodedata");
    }

    public int getUpdateFrequency() {
        int updateFrequency = super.getUpdateFrequency();
        // Same upward clamp as the entity-contents handle, but with 30: an inherited 10 becomes 30
        // and 45 stays 45.
        if (updateFrequency < 30) {
            updateFrequency = 30;
        }
        return updateFrequency;
    }

    protected String buildPath() {
        StringBuffer queryPath = new StringBuffer();
        queryPath.append(getPath());
        if (null != type) {
            queryPath.append("/");
            queryPath.append(type.getType());
            // Path parameters are only appended after a type segment, so with a null type the path
            // carries none.
            appendPathParameters(queryPath);
        }
        return queryPath.toString();
    }

    protected void validateForAllProbeGroups(String queryString) {
        throw new UnsupportedOperationException();
    }
}
