package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.ec.api.IRemoteCorrelationData;

import java.io.IOException;

/**
 * The data a caller hands to the fragment its remote call started: the caller's aggregation token
 * and the transaction the call belongs to.
 */
public class RemoteCorrelationData implements IRemoteCorrelationData {

	private final String aggregationToken;
	private final long txnInstanceId;
	private final int txnId;

	public RemoteCorrelationData( String aggregationToken, long txnInstanceId, int txnId ) {
		this.aggregationToken = aggregationToken;
		this.txnInstanceId = txnInstanceId;
		this.txnId = txnId;
	}

	/**
	 * Reads data written by <code>write</code>.
	 */
	public RemoteCorrelationData( IWritable.DataIn input ) throws IOException {
		aggregationToken = input.readAnyString();
		txnInstanceId = input.readLong();
		txnId = input.readInt();
	}

	public void write( IWritable.DataOut output ) throws IOException {
		output.writeAnyString(aggregationToken, "aggregationToken");
		output.writeLong(txnInstanceId, "txnInstanceId");
		output.writeInt(txnId, "txnId");
	}

	public String getAggregationToken() {
		return aggregationToken;
	}

	public long getTxnInstanceId() {
		return txnInstanceId;
	}

	public int getTxnId() {
		return txnId;
	}

	public String toString() {
		return "aggregationToken=" + aggregationToken + ", txnId=" + txnId + ", txnInstanceId=" + txnInstanceId;
	}
}
