package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.EntityKey;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Carries three metadata views side by side, and the template for new items. The constructor stores the given collections as they
 * are and the getters return those same references, so callers share and can mutate them.
 */
public final class NodeMetaDataHolder implements Serializable {
    private static final long serialVersionUID = 4873622803417657290L;

    private final Set<NodeMetaData> nodeMetaDataSet;
    private final Set<NodeMetaDataSummary> nodeMetaDataSummarySet;
    private final Map<EntityKey, Set<NodeMetaData>> nodeMetaDataMap;
    private final NodeMetaData template;


    public NodeMetaDataHolder(Set<NodeMetaData> nodeMetaDataSet, Set<NodeMetaDataSummary> nodeMetaDataSummarySet,
            Map<EntityKey, Set<NodeMetaData>> nodeMetaDataMap) {
        this(nodeMetaDataSet, nodeMetaDataSummarySet, nodeMetaDataMap, null);
    }


    /**
     * @param template the meta data whose items give the defaults for a new item of each type
     */
    public NodeMetaDataHolder(Set<NodeMetaData> nodeMetaDataSet, Set<NodeMetaDataSummary> nodeMetaDataSummarySet,
            Map<EntityKey, Set<NodeMetaData>> nodeMetaDataMap, NodeMetaData template) {
        this.nodeMetaDataSet = nodeMetaDataSet;
        this.nodeMetaDataSummarySet = nodeMetaDataSummarySet;
        this.nodeMetaDataMap = nodeMetaDataMap;
        this.template = template;
    }


    public Set<NodeMetaData> getNodeMetaDataSet() {
        return nodeMetaDataSet;
    }


    public Set<NodeMetaDataSummary> getNodeMetaDataSummarySet() {
        return nodeMetaDataSummarySet;
    }


    public Map<EntityKey, Set<NodeMetaData>> getNodeMetaDataMap() {
        return nodeMetaDataMap;
    }


    public NodeMetaData getTemplate() {
        return template;
    }
}
