/*
 * Builds server queries for sets of summaries and turns them into handles for a single summary. A
 * set handle holds a drill-down type that buildPath appends to the inherited path, and it inherits
 * the group-by, granularity, filters, data source and time range. The deriveSummaryDataHandle
 * overloads all end in the two-argument form, which copies this handle's data source and times
 * into a new SummaryDataHandle. deriveSummaryDataHandleFromSummaryKey instead rebuilds a full
 * drill-down chain from a key's node path. It alternates SummaryDataHandle.drillDown and
 * deriveSummaryDataHandle for each step, then applies the times and the server id.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class SummarySetDataHandle extends EnterpriseServerDataHandle<Set<Summary>> {

    private static final String ACTION = "summary";

    /**
     * Drill-down type added to the path by buildPath; the two query-string constructors leave it
     * null, so buildPath then emits only the path parameters.
     */
    private DataHandleFactory.DataHandleType type;

    //
    // There are multiple ways for a SummarySetDataHandle to be created:
    // levels down and breadcrumb
    //

    SummarySetDataHandle(GroupBy groupBy, IGranularityData granularity, DataHandleFactory.DataHandleType type) {
        super(groupBy, granularity, ACTION);
        this.type = type;
    }

    /**
     * Create a DataHandle from a different one.
     */ 
    SummarySetDataHandle(EnterpriseServerDataHandle parentHandle, DataHandleFactory.DataHandleType type) {
        super(parentHandle);
        this.type = type;
    }

    SummarySetDataHandle(String query) {
        super(query);
    }
    
    SummarySetDataHandle(String query, DataSource dataSource){
        super(query);
        // Sets the inherited data source, which derived summary handles copy from this handle.
        this.dataSource = dataSource;
    }
    
    /**
     * Replaces the filters of the summary set
     * @param newFilterSet The new filters for the request
     */
    void deriveSummarySetDataHandle(FilterSet newFilterSet) {
        // Replaces the whole filter set rather than merging into it, so earlier filters on this
        // handle are dropped.
        this.filterSet = newFilterSet;
    }

    /**
     * Drill through to a particular summary. This means appending the path and the
     * filters from the summary to the query.
     * @param identifyingData The summary that we're looking for more data about
     * @return A data handle for a summary
     */
    public SummaryDataHandle deriveSummaryDataHandle(INodeData identifyingData) {
        // Filters come from the node itself, and passing the node on lets the two-argument form
        // read its distributed source.
        FilterSet filterSet = FilterSet.createFilterSet(identifyingData);
        return deriveSummaryDataHandle(filterSet, identifyingData);
    }

    public SummaryDataHandle deriveSummaryDataHandle() {
        return deriveSummaryDataHandle(FilterSet.EMPTY_FILTER_SET);
    }

    /**
     * Allow you to add additional filters to the summary set without going through a specific summary.
     * It generally means using a breadcrumb.
     * @param filterSet The new filters to add to the request
     * @return A data handle for a summary
     */
    public SummaryDataHandle deriveSummaryDataHandle(FilterSet filterSet) {
        // A null node means no local server id is ever set on the result, since null fails the
        // instanceof check.
        return deriveSummaryDataHandle(filterSet, null);
    }

    public SummaryDataHandle deriveSummaryDataHandle(FilterSet summaryFilterSet, INodeData nodeData) {
        // The returned query string is discarded; the call only happens before the child handle is
        // built from this one.
        this.getQuery();
        SummaryDataHandle dataHandle = new SummaryDataHandle(this, summaryFilterSet);
        dataHandle.setDataSource(dataSource);

        // Times are copied only when set, so a null here leaves the child's own inherited or
        // default value untouched.
        if (getStartTime() != null) {
            dataHandle.setStartTime(getStartTime());
        }        

        if (getEndTime() != null) {
            dataHandle.setEndTime(getEndTime());
        }

        // Only distributed nodes carry a source server, which pins the child handle to that
        // server.
        if (nodeData instanceof DistributedNodeData) {
            DistributedNodeData dnd = (DistributedNodeData) nodeData;
            String server = dnd.getDistributedSource();
            dataHandle.setLocalServerId(server);
        }

        return dataHandle;
    }

    public SummaryDataHandle deriveSummaryDataHandleFromSummaryKey(EntityKey summaryKey) {
        // A null key gives the same result as a handle with the empty filter set.
        if (null == summaryKey) {
            return deriveSummaryDataHandle();
        }

        //
        // Build a list containing a data handle and it's filters
        //
        class DataHandleFilters {
            private final DataHandleFactory.DataHandleType type;
            private final FilterSet filterSet;

            DataHandleFilters(DataHandleFactory.DataHandleType type, FilterSet filterSet) {
                this.type = type;
                this.filterSet = filterSet;
            }            
        }

        this.getQuery();
        LinkedList<DataHandleFilters> list = new LinkedList<DataHandleFilters>();

        String server = null;
        List<INodeData> summaryPath = summaryKey.getNodeDataPath();
        if (summaryPath != null) {
            // Each node in the path maps to at most one step; the first matching instanceof branch
            // wins, and nodes matching no branch add no step.
            for (Iterator i = summaryPath.listIterator(0); i.hasNext();) {

                INodeData nodeData = (INodeData) i.next();
                FilterSet f = FilterSet.createFilterSet(nodeData);
                if (nodeData instanceof TxnData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.TRANSACTIONS_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof ProbeGroupData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE, f));
                    // A later probe group in the path overwrites the server taken from an earlier
                    // one.
                    server = ((ProbeGroupData) nodeData).getDistributedSource();
                } else if (nodeData instanceof ProbeData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof ProbeArcData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof FragmentData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.SERVER_REQUESTS_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof FragmentArcData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.FRAGMENT_ARCS_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof HostData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.HOSTS_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof IndexData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.INDEX_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof SqlStatementData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.SQL_STATEMENT_DATA_HANDLE_TYPE, f));
                } else if (nodeData instanceof LayerData) {
                    // Layer nodes pick a type by layer type; a layer type other than these four
                    // adds no step to the chain.
                    if (((LayerData) nodeData).getLayerType().equals("method")) {
                        list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.LAYERS_DATA_HANDLE_TYPE, f));
                    } else if (((LayerData) nodeData).getLayerType().equals("portlet")) {
                        list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.PORTLETS_DATA_HANDLE_TYPE, f));
                    } else if (((LayerData) nodeData).getLayerType().equals("version")) {
                        list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.VERSIONS_DATA_HANDLE_TYPE, f));
                    } else if (((LayerData) nodeData).getLayerType().equals("oracleWait")) {
                        list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.ORACLE_WAIT_DATA_HANDLE_TYPE, f));
                    }                    
                } else if (nodeData instanceof MetricData) {
                    list.addLast(new DataHandleFilters(DataHandleFactory.DataHandleType.METRIC_DATA_HANDLE_TYPE, f));
                }                
            }
        }

        // Build the summary data handle
        SummaryDataHandle dataHandle = new SummaryDataHandle(getGroupBy(), getGranularity());
        // The chain starts from a fresh handle with only this handle's group-by and granularity,
        // not from this handle's own path or filters.
        dataHandle.setDataSource(dataSource);

        // Create summary data handle path
        Iterator<DataHandleFilters> entryIterator = list.iterator();
        // Each step drills the current summary down to a set of the step's type and then narrows
        // it with the node's filters. For a path of a probe group then a probe, that gives
        // summary, then probe group set, summary, probe set, summary.
        while (entryIterator.hasNext()) {
            DataHandleFilters dataHandleFilters = entryIterator.next();
            SummarySetDataHandle handle = dataHandle.drillDown(dataHandleFilters.type);
            dataHandle = handle.deriveSummaryDataHandle(dataHandleFilters.filterSet);
        }

        if (getStartTime() != null) {
            dataHandle.setStartTime(getStartTime());
        }

        if (getEndTime() != null) {
            dataHandle.setEndTime(getEndTime());
        }

        // Falls back to the last node's source only when no probe group supplied a server.
        if (null == server && null != summaryKey && summaryKey.getLast() instanceof DistributedNodeData) {
            // SummaryData is not a DistributedNodeData
            DistributedNodeData dnd = (DistributedNodeData) summaryKey.getLast();
            server = dnd.getDistributedSource();
        }
        // An empty server string is treated like null and sets no local server id.
        if (null != server && server.length() > 0) {
            dataHandle.setLocalServerId(server);
        }

        return dataHandle;
    }

    /* For summaries, the minimum update frequency is 30 */
    public int getUpdateFrequency() {
        // Raises any smaller value to 30. A parent value of 10 becomes 30, and 60 stays 60.
        int updateFrequency = super.getUpdateFrequency();
        if (updateFrequency < 30)
            updateFrequency = 30;
        return updateFrequency;
    }

    protected String buildPath() {
        StringBuffer queryPath = new StringBuffer();
        String parentPath = getPath();

        // With no type, the parent path is left out and only the path parameters are written.
        if (null != getType()) {
            String typeString = getType().getType();
            if (null != parentPath && parentPath.trim().length() > 0) {
                // If the parent path is probegroup, we're already there. Don't
                // duplicate the path
                if (typeString.equals("probegroup") == false || parentPath.indexOf("probegroup") < 0) {
                    queryPath.append(parentPath);
                    queryPath.append("/");
                }
            }

            queryPath.append(typeString);
        }

        appendPathParameters(queryPath);

        return queryPath.toString();
    }

    protected DataHandleFactory.DataHandleType getType() {
        return type;
    }

    protected void setType(DataHandleFactory.DataHandleType type) {
        this.type = type;
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Data handle for procegroup data should be for all probegroups
        int index = queryString.indexOf("/probegroup[equals(name,'");
        if (-1 == index) {
            index = queryString.indexOf("/probegroup[name='");
        }
        Assert.assertEquals(new StringBuffer()
                .append("Didn't expect to have a probegroup name in the data handle. Query is: ")
                .append(queryString).toString(), -1, index);
    }

}
