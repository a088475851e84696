package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.ITxnInstanceNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>TxnInstanceNode</code> is one run of a transaction.  While it is correlated it holds the
 * threads of the run; the copies sent to aggregation hold probe nodes with the finished fragments.
 */
public class TxnInstanceNode extends TxnNode implements ITxnInstanceNode {

	public long txnInstanceId;

	/**
	 * Wall-clock time of the last event that touched this instance.
	 */
	public long lastUpdateTime;

	/**
	 * True when the instance was ended by the transaction timeout.
	 */
	public boolean timedOut;

	/**
	 * Wall-clock time this instance was first seen; copies keep the original's value.
	 */
	public final long createTime;

	public TxnInstanceNode( int txnId, long txnInstanceId ) {
		super(txnId, 0);
		this.txnInstanceId = txnInstanceId;
		this.createTime = System.currentTimeMillis();
		this.lastUpdateTime = createTime;
	}

	/**
	 * Copies the identity, type, times and timeout state of another instance, but none of its
	 * children.
	 */
	public TxnInstanceNode( TxnInstanceNode toCopy ) {
		super(toCopy.txnId, toCopy.txnType);
		this.txnInstanceId = toCopy.txnInstanceId;
		this.txnEndTime = toCopy.txnEndTime;
		this.lastUpdateTime = toCopy.lastUpdateTime;
		this.timedOut = toCopy.timedOut;
		this.createTime = toCopy.createTime;
	}

	public long getTxnInstanceId() {
		return txnInstanceId;
	}

	/**
	 * Finds the thread node of a thread, creating it when asked to.
	 */
	public ThreadNode getThreadNode( int threadId, boolean createIfMissing ) {
		ThreadNode threadNode = (ThreadNode)getChildById(threadId);
		if (null == threadNode && createIfMissing) {
			threadNode = new ThreadNode(threadId);
			addChild(threadId, threadNode);
		}
		return threadNode;
	}

	/**
	 * The time of the transaction: the summed latency of its fragments, leaving out the fragments
	 * entered through a remote call so that a call is not counted twice.
	 */
	public long calculateTxnTime() {
		long txnTime = 0;
		for (IFragmentNode fragment : getFragments()) {
			if (fragment instanceof FragmentInstanceNode
				&& !((FragmentInstanceNode)fragment).isRemoteFragment()) {
				txnTime += fragment.getLatency();
			}
		}
		return txnTime;
	}

	/**
	 * The largest latency of any fragment of the transaction, capped at Integer.MAX_VALUE.
	 */
	public int calculateMaximumChildLatency() {
		long maxLatency = 0;
		for (IFragmentNode fragment : getFragments()) {
			maxLatency = Math.max(maxLatency, fragment.getLatency());
		}
		return (int)Math.min(maxLatency, Integer.MAX_VALUE);
	}

	/**
	 * The fragments held by the probe nodes of this transaction.
	 */
	private List<IFragmentNode> getFragments() {
		List<IFragmentNode> fragments = new ArrayList<IFragmentNode>();
		for (Iterator probes = childIterator(); probes.hasNext(); ) {
			Object probe = probes.next();
			if (probe instanceof ProbeNode) {
				for (Iterator children = ((ProbeNode)probe).childIterator(); children.hasNext(); ) {
					Object fragment = children.next();
					if (fragment instanceof IFragmentNode) {
						fragments.add((IFragmentNode)fragment);
					}
				}
			}
		}
		return fragments;
	}
}
