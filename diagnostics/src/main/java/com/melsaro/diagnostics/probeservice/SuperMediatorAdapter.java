/*
 * Gives the aggregator an ISuperMediatorSynch that holds no state. Its bucket, node-added and
 * aggregation notices and start() do nothing. The TxnInstanceData form of notifyInstanceAdded and
 * notifyInstanceTimedOut throw UnsupportedOperationException.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.data.graph.node.TxnInstanceData;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.ec.api.ISuperMediatorSynch;
import com.melsaro.diagnostics.ec.api.ITxnBucket;
import com.melsaro.diagnostics.ec.api.ITxnInstanceNode;
import com.melsaro.diagnostics.ec.api.ITxnManager;

/**
 * this class is simple adapter for ISuperMediatorSynch. It does
 * nothing except throwing UnsupportedOperationException in certain occasions
 * 
 * 
 */

public class SuperMediatorAdapter implements ISuperMediatorSynch {

	public void notifyBucketFinished(ITxnBucket bucket) {
	}

	public void notifyInstanceAdded(ITxnInstanceNode txnNode) {
	}

	/**
	 * Unlike the ITxnInstanceNode overload above, which is ignored, this raw-data form fails, so
	 * only the node form can be used here.
	 */
	public void notifyInstanceAdded(@SuppressWarnings("unused")
	TxnInstanceData txnData, @SuppressWarnings("unused")
	String runId) {

		throw new UnsupportedOperationException();
	}

	public void notifyInstanceAggregated(ITxnInstanceNode txnNode,
			ITxnBucket bucket, long totalFragmentLatency) {

	}

	public void notifyInstanceTimedOut(
			@SuppressWarnings("unused")
			ITxnManager.ITxnInstance instance,
			@SuppressWarnings("unused")
			OpalTimestamp txnEndTime) {
		// Timeouts are not handled, so any timed-out instance reported here surfaces as an
		// exception in the caller.
		throw new UnsupportedOperationException();

	}

	public void start() {

	}

}
