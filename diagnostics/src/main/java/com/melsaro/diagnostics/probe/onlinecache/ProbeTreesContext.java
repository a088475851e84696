/*
 * Cache context for the trees branch, extending the trends context with node and record kinds for
 * call-tree data. Fragment data gets list nodes, and tree, fragment, method and service data get
 * their own record types. Everything else, including stale checks on records that are not
 * instance-tree records, falls back to the trends context.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateListNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.TimeRangeRecord;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMonitoringProfileControl;

public class ProbeTreesContext extends ProbeTrendsContext
{ 
    public ProbeTreesContext(IMonitoringProfileControl profileControl, PropertiesUtil properties)
    {
        super(profileControl, properties);
    }

    public long checkForStale(INode node, long staleTime)
    {
        IRecord record = node.getRecord();

        if(record instanceof InstanceTreeRecord) {
            // An instance-tree record releases its own stale data without this context; the
            // returned long is passed back to the caller unchanged.
            return ((InstanceTreeRecord)record).releaseStaleData(staleTime);
        } else {
            return super.checkForStale(node, staleTime);
        }
    }

    public IAggregateNode createNode(INodeData nodeData, INode parent)
    {
        if(nodeData instanceof FragmentData) {
            // Fragment nodes are list nodes; all other node data uses the trends context's
            // creation.
            return new AggregateListNode(nodeData, parent, this);
        } else {
            return super.createNode(nodeData, parent);
        }
    }

    public IAggregateRecord createRecord(IAggregateNode node, INode parent)
    {
        // A tree instance record is used when the data is a TreeData instance.
        INodeData data = node.getData();

        // TreeData is tested first. Fragment, method and service data get timed aggregate records.
        // Any other data gets a time-range record with resolution -1 rather than the trends point
        // resolution, and metric data never reaches the trend-record branch of the trends context.
        if(data instanceof TreeData) {
            return new InstanceTreeRecord(node);
        } else if(data instanceof FragmentData || data instanceof MethodData || data instanceof ServiceData) {
            return new AggregateTimedRecord(node);
        } else {
            return new TimeRangeRecord(node, (short)-1);
        }
    }
}
