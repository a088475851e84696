/*
 * Keeps one GroupByManager per GroupBy in a static map shared by all callers, a TypeSafeMap
 * wrapped around an MRUHashMap. addManager stores a manager under its own groupby key, and
 * getManager looks one up by that key.
 */
package com.melsaro.diagnostics.common.modules.query.html;

import com.melsaro.diagnostics.common.data.graph.node.GranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;
import com.melsaro.diagnostics.common.util.collections.TypeSafeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class GroupByManager {
    static Map<GroupBy, GroupByManager> knownGroupBys = new TypeSafeMap<GroupBy, GroupByManager>(new MRUHashMap<GroupBy, GroupByManager>());

    final GroupBy groupby;
    final List<GranularityData> granularities;

    public GroupByManager(GroupBy groupby, Collection<GranularityData> granularities) {
        this.groupby = groupby;

        // Copies the given collection, so later changes to the caller's collection do not reach
        // this manager; a null collection throws NullPointerException.
        this.granularities = new ArrayList<GranularityData>(granularities);
    }

    /**
     * Synchronized on the class, like addManager, so that lookups and additions to the shared map
     * do not interleave.
     */
    public synchronized static GroupByManager getManager(GroupBy groupby) {
        return knownGroupBys.get(groupby);
    }

    public synchronized static void addManager(GroupByManager gbm) {
        knownGroupBys.put(gbm.groupby, gbm);
    }

}
