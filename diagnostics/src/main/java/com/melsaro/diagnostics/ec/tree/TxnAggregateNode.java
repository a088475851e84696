package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.calc.StdDev;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;

/**
 * <code>TxnAggregateNode</code> collects, inside one bucket, the aggregated data of every
 * instance of a transaction, one probe node per probe.
 */
public class TxnAggregateNode extends TxnNode {

	/**
	 * One sample per aggregated instance: the time of the instance.
	 */
	public final StdDev stdDev = new StdDev();

	/**
	 * Virtual user timings reported for the transaction; a call count of -1 means none were
	 * reported yet.
	 */
	public long vuCallCount = -1L;
	public long vuTotalTime;
	public long vuMaxTotalTime;
	public long vuMinTotalTime;
	public double vuSumTimesSquared;

	public TxnAggregateNode( int txnId, int txnType ) {
		super(txnId, txnType);
	}

	/**
	 * Finds the probe node of a probe, creating it on first use.
	 */
	public synchronized ProbeNode getProbeNode( ProbeInfo probeInfo, int bucketType ) {
		ProbeNode probeNode = (ProbeNode)getChildById(probeInfo.getUniqueId());
		if (null == probeNode) {
			probeNode = createProbeNode(probeInfo, bucketType);
			addChild(probeNode);
		}
		return probeNode;
	}

	/**
	 * Trend buckets only keep fragment level figures, so their probes roll fragments up; the
	 * other buckets keep full method trees.
	 */
	protected ProbeNode createProbeNode( ProbeInfo probeInfo, int bucketType ) {
		if (TxnType.isFirstLevelBucket(bucketType)) {
			return new RollupProbeNode(probeInfo);
		}
		return new ProbeNode(probeInfo);
	}
}
