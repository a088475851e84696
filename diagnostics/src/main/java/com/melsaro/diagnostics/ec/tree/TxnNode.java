package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IAggregateableObject;
import com.melsaro.diagnostics.ec.api.ITxnNode;

/**
 * <code>TxnNode</code> is the root of a transaction tree.  Its children are probe nodes keyed by
 * the probe's unique id, or, in the correlation tree, thread nodes keyed by thread id.
 */
public class TxnNode extends IntMapNode implements ITxnNode, IAggregateableObject {

	/**
	 * Id of the transaction in the <code>TxnInfoTable</code>, -1 for real user data.
	 */
	public int txnId;

	/**
	 * One of the <code>TxnType</code> codes.
	 */
	public int txnType;

	/**
	 * The end of the transaction; a time of 0 means the end is not known yet.
	 */
	public OpalTimestamp txnEndTime;

	public TxnNode( int txnId, int txnType ) {
		super();
		this.txnId = txnId;
		this.txnType = txnType;
		this.txnEndTime = new OpalTimestamp();
	}

	public int getTxnId() {
		return txnId;
	}

	public int getTxnType() {
		return txnType;
	}

	public OpalTimestamp getTxnEndTime() {
		return txnEndTime;
	}

	public int getAggregationAlgorithmType() {
		return TXNNODE_AGGREGATION;
	}

	/**
	 * Probes are keyed by their unique id and threads by their thread id.
	 */
	public void addChild( Node child ) {
		if (child instanceof ProbeNode) {
			addChild(((ProbeNode)child).getProbeInfo().getUniqueId(), child);
		}
		else if (child instanceof ThreadNode) {
			addChild(((ThreadNode)child).getThreadId(), child);
		}
		else {
			throw new UnsupportedOperationException("transactions only hold probes and threads");
		}
	}

	/**
	 * Returns the names of this transaction as { transaction name, host name, location name,
	 * profile name }, or null when the transaction id is not in the table.
	 */
	public String[] getTxnStrings( IStringSymbolTable symbolTable, TxnInfoTable txnInfoTable ) {
		TxnInfoTable.TxnData txnData = (TxnInfoTable.TxnData)txnInfoTable.getData(txnId);
		if (null == txnData) {
			return null;
		}
		return new String[] {
			txnData.getTxnName(symbolTable),
			txnData.getHostName(symbolTable),
			txnData.getLocationName(symbolTable),
			txnData.getProfileName(symbolTable)
		};
	}
}
