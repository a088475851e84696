package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.calc.MinMaxSum;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;

import java.util.Iterator;

/**
 * <code>RollupTxnAggregateNode</code> aggregates whole probes at once: the fragments of each
 * source probe are rolled up into a <code>RollupProbeNode</code>, without their methods.
 */
public class RollupTxnAggregateNode extends TxnAggregateNode {

	public RollupTxnAggregateNode( int txnId, int txnType ) {
		super(txnId, txnType);
	}

	protected ProbeNode createProbeNode( ProbeInfo probeInfo, int bucketType ) {
		return new RollupProbeNode(probeInfo);
	}

	public void aggregate( ProbeNode sourceProbe ) throws MinMaxSum.OverflowException {
		RollupProbeNode targetProbe = (RollupProbeNode)getProbeNode(sourceProbe.getProbeInfo(), txnType);
		for (Iterator fragments = sourceProbe.childIterator(); fragments.hasNext(); ) {
			Object fragment = fragments.next();
			if (fragment instanceof FragmentAggregateNode) {
				targetProbe.aggregate((FragmentAggregateNode)fragment);
			}
			else if (fragment instanceof FragmentInstanceNode) {
				targetProbe.aggregate((FragmentInstanceNode)fragment);
			}
			else {
				throw new UnsupportedOperationException("illegal tree structure, "
					+ fragment.getClass().getName() + " nodes aren't allowed where fragments are expected");
			}
		}
	}
}
