package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.IMetricStatusRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.IValueForMetricProvider;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers that find status records under aggregate nodes, evaluate node status, read
 * status, threshold and metadata values from summaries, and merge host summaries into probe group
 * summaries.
 */
public class StatusRecordUtil {

	/**
	 * Gets the status record from the specified node, by obtaining the record of the status metric child node of the specified node.
	 * If no such node exists, or it has no record, return null instead.
	 * @param node
	 * @return
	 */
	public static IStatusRecord getStatusRecord(IAggregateNode node) {
		if (null != node) {	
			IAggregateNode statusNode = node.getChildNode(MetricData.STATUS_METRIC);
			if (null != statusNode) {
				IRecord record = statusNode.getRecord();
				if (record instanceof IStatusRecord) {
					return (IStatusRecord)record;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the metric status record from a specified node
	 * @param node
	 * @return
	 */
	public static IMetricStatusRecord getMetricStatusRecord(INode node){
		if (null != node){
			if (node instanceof IAggregateNode)
				return getMetricStatusRecord((IAggregateNode)node);
		}
		return null;

	}
	/**
	 * Returns the metric status record from an input agg node, which is the record of its status sub-node.
	 * Returns null for tree nodes that don't represent a non-status metric.
	 * @param node
	 * @return
	 */
	public static IMetricStatusRecord getMetricStatusRecord(IAggregateNode node){
		if (null != node){
			// Tree nodes whose data is not a metric, or is the status metric itself, never have a
			// metric status record. Other aggregate node kinds fall through to the child lookup
			// even when their data is not a metric.
			if ((!(node.getData() instanceof MetricData) ||
					MetricData.isStatusMetric(node.getData())) && 
					(node instanceof AggregateTreeNode || node instanceof BucketedAggregateTreeNode)
					){
					return null;
			}
			IAggregateNode statusNode = node.getChildNode(MetricData.STATUS_METRIC);
			if (null != statusNode){
				IRecord statusRecord = statusNode.getRecord();
				if (statusRecord instanceof IMetricStatusRecord)
					return (IMetricStatusRecord)statusRecord;
			}
		}
		return null;
	}

	/**
	 * Returns the status record from the sub-node of aggNode with subNodeData as its data. 
	 * @param aggNode
	 * @param subNodeData
	 * @param context
	 * @return
	 */
	static public IStatusRecord getStatusRecord(IAggregateNode aggNode, INodeData subNodeData, INode.RecordContext context){
		IAggregateNode subNode;
		if (null != aggNode && null != (subNode = aggNode.getChildNode(subNodeData))){
			return getStatusRecord(subNode, context);
		}
		return null;
	}
	static public IStatusRecord getStatusRecord(IAggregateNode aggNode, INode.RecordContext context){
		IAggregateNode statusNode;
		if (null != aggNode){
			if (null != (statusNode = aggNode.getChildNode(MetricData.STATUS_METRIC))){
				// When a status child exists, its record is read through the context; otherwise
				// the record of aggNode itself is read. Here context must not be null.
				aggNode = statusNode;
			}
			IRecord statusRecord = context.getRecord(aggNode);
			if (statusRecord instanceof IStatusRecord)
				return (IStatusRecord)statusRecord;
		}
		return null;
	}

	/**
	 * Utility method to extract the status of a specific metric from a specific summary.
	 * @param summary
	 * @param metric
	 * @return the status for the metric, or -1 if the summary has no status for it. 
	 */
	public final static byte getStatusForSummaryAndMetric(Summary summary, Metric metric){		
		// Value providers keep per-metric status on the record delegate, so the status comes
		// straight from the delegate and the STATUS metric lookup is skipped.
		if (summary instanceof IValueForMetricProvider){
			IRecord metricRecord = summary.getRecordForMetric(metric);
			if (metricRecord instanceof SummaryImpl.DelegateHolder) {
				SummaryImpl.DelegateHolder dh = (SummaryImpl.DelegateHolder) metricRecord;
				return dh.getDelegate().getStatusForMetricType(metric.type);
			}
		}else{
			Metric statusMetric = summary.getMetricOfTypeForMetric(Metric.Type.STATUS, metric);
			if (statusMetric != null){
				try {
					Number statusVal = summary.getValueForMetric(statusMetric);
					// The status is held as a Number and cut to a byte, so only values from -128
					// to 127 survive unchanged.
					if (statusVal != null) {
						return (byte) (statusVal.intValue());
					}
				}catch(IllegalArgumentException iae){
					//we lack data for this node, and therefore we have no status
				}
			}
		}
		// This -1 is also returned when the provider's record is not a DelegateHolder. The summary
		// must not be null.
		return -1;
	}


	/**
	 * Utility method to extract the threshold metric for a specific metric from a specific summary.
	 * @param summary
	 * @param metric
	 * @return the threshold metric, as provided by the summary. 
	 */
	public static Metric getThresholdForSummaryAndMetric(Summary summary, Metric metric){
		return summary.getMetricOfTypeForMetric(Metric.Type.THRESHOLD, metric);
	}

	/**
	 * Utility method to get the metadata flags of a specific metric from a specific summary.
	 * @param summary
	 * @param metric
	 * @return the flags, or 0 if metric is null
	 */
	public static long getMetaDataForSummaryAndMetric(Summary summary, Metric metric){
		if (null == metric)
			return 0L;
		return summary.getMetaDataFlagsForMetric(metric);
	}

	/**
	 * Get the metadata flags for a given metric. If metric is null, fall back to AVG
	 * @param metaDataFlags 
	 * 		The meta data object. Can be null
	 * @param metric
	 * 		The metric to fetch the status flags for. May be null
	 * @return The flags (or 0 if there aren't any);
	 */
	public final static long getMetaDataFlagsForMetric(MetaDataFlags metaDataFlags, Metric metric){
		// Here -1 means no flags were set for the type, and it becomes 0 below, so callers cannot
		// tell "no flags" apart from "flags equal to 0".
		int flags = -1;
		if (metaDataFlags != null) {
			if (metric != null) {
				flags = metaDataFlags.getFlags(metric.type);
			}
			else {
				flags = metaDataFlags.getFlags(Metric.Type.AVERAGE);
			}
			if (flags != -1) {
				return flags;
			}
		}
		return 0L;
	}

	/**
	 * Given an already-existing agg tree node, evaluate the status record of its status sub-node.
	 * @param node
	 *            the node to evaluate for a status value.
	 * @param granularity
	 *            the IGranularity object described the time level of the node's data.
	 * @param level
	 *            The ITreeTraverser.Level describing where the node is in the tree hierarchy
	 */
	static public void evaluate(IAggregateTreeNode node, IGranularity granularity, ITreeTraverser.Level level) {
		evaluate((IAggregateNode)node, granularity, level);
	}
	static public void evaluate(IAggregateNode node, IGranularity granularity, ITreeTraverser.Level level){
		// Status is only evaluated at the finest granularity (index 0). A null granularity or a
		// coarser one does nothing.
		if (null != granularity && granularity.getIndex() == 0){
			IStatusRecord statusRecord = getStatusRecord(node);
			if (null != statusRecord){
				statusRecord.evaluate(node, granularity, level);
			}
		}
	}

	/**
	 * Given an already-existing agg node, derive its status value from the status record of its status sub-node.
	 * 
	 * @param node
	 *            the node to evaluate for a status value.
	 * @param granularity
	 *            the IGranularity object described the time level of the node's data.
	 * @param level
	 *            The ITreeTraverser.Level describing where the node is in the tree hierarchy
	 * @return the "status" of the node as a byte, or -1 if no status could be evaluated.
	 */
	static public byte evaluateNode(INode<?> node, IGranularity granularity, ITreeTraverser.Level level) {
		// Nodes whose data has status node type NO_STATUS_NODE, and the status metric node itself, have no
		// status to derive.
		if (INodeData.NO_STATUS_NODE == node.getData().getStatusNodeType() || MetricData.STATUS_METRIC == node.getData()) {
			// nothing to evaluate for this node
			return -1;
		}
		if (null != granularity && granularity.getIndex() == 0) {
			// The node must be an IAggregateNode, or this cast throws ClassCastException.
			IStatusRecord statusRecord = getStatusRecord((IAggregateNode) node);
			if (null != statusRecord) {
				return statusRecord.evaluate(node, granularity, level);
			}
		}
		return -1;
	}

	/**
	 * Evaluates the status of the given node and then of every node in the path to it.
	 * 
	 * @param node
	 *            the node to evaluate for a status value.
	 * @param pathToNode
	 *            the nodes on the path to the node. May be null
	 * @param granularity
	 *            the IGranularity object described the time level of the node's data.
	 * @param level
	 *            The ITreeTraverser.Level describing where the node is in the tree hierarchy
	 */
	static public void evaluate(INode<?> node, ArrayList<INode> pathToNode, IGranularity granularity, ITreeTraverser.Level level) {
		if (null != granularity && granularity.getIndex() == 0){		
			// The node is evaluated before its path. The path is then walked from its last entry
			// back to the first, so each entry is evaluated before the ones listed earlier.
			evaluateNode (node, granularity, level);					
			int listSize = (pathToNode != null) ? pathToNode.size() -1 : -1; // walk the path from its end back to its start
			for (int i = listSize; i >= 0; i--) {
				evaluateNode ( pathToNode.get(i), granularity, level);	
			}
		}
	}

	
	
	/**
	 * Get full probeGroup summaries: the given probe group summaries plus the host summaries aggregated into
	 * the summary of each host's system group, creating that summary if it doesn't exist yet.
	 * @param probeGroupSummaries
	 * @param hostSummaries
	 * @return
	 */
	static public Set<Summary> getFullProbeGroupSummaries(Set<Summary> probeGroupSummaries, Set<Summary> hostSummaries) {
		// The set given by the caller is left unchanged. Probe group summaries created here are
		// only added to the copy.
		Set<Summary> ret = new HashSet<Summary>(probeGroupSummaries);
		HashMap<String, Summary> existingProbeGroups = new HashMap<String, Summary>();
		for (Summary pgSummary : probeGroupSummaries) {
			// The name is the key. If two probe group summaries have the same name, the later one
			// replaces the earlier one in the map, but both stay in the result.
			existingProbeGroups.put(pgSummary.getData().getName(), pgSummary);
		}
		for (Summary hostSummary : hostSummaries) {
			// Every host summary must hold HostData. Hosts with no system group are skipped.
			String hostProbeGroup = ((HostData)hostSummary.getData()).getSystemGroup();
			if (hostProbeGroup == null)
				continue;			
			// An existing probe group summary with the same name must be a MultipleRecordSummary,
			// or this cast throws ClassCastException.
			MultipleRecordSummary pgSummary = (MultipleRecordSummary)existingProbeGroups.get(hostProbeGroup);
			if (pgSummary == null) {
				pgSummary = new MultipleRecordSummary(new ProbeGroupData(hostProbeGroup));
				existingProbeGroups.put(hostProbeGroup, pgSummary);
				ret.add(pgSummary);
			}
			pgSummary.aggregate(hostSummary, null);
		}
		return ret;
	}

	/**
	 * Compare a given value to a threshold to get the relative error value. 
	 * Eg. val=10, thresh=12 -> -0.1666
	 *     val=10, thresh=8  -> +0.25
	 * If thresh is zero then returns NEGATIVE_INFINITY
	 * @param val
	 * @param thresh
	 * @return
	 */
	static public double compareToThreshold (double val, double thresh) {	    
		// Math.abs is taken of thresh only, so the example values come out right for a positive
		// threshold. For val=10 and thresh=-8 the result is (10-8)/-8 = -0.25.
		return (thresh != 0.0) ? (val - Math.abs(thresh)) / thresh : Double.NEGATIVE_INFINITY;		
	}
}
