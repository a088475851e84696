/*
 * Reports a timed-out transaction instance as an SMEvent with type code 2. It carries a run id, a
 * transaction id and an end time. serialize and deserialize handle these three fields in the same
 * order.
 */
package com.melsaro.diagnostics.common.net.mediator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An InstanceTimeoutEvent signals that a transaction instance has timed out.
 */
public class InstanceTimeoutEvent extends SMEvent {

	private String	runId;
	private long	transactionId;
	private long	txnEndTime;

	public InstanceTimeoutEvent() {
		super( (byte) 2 );
	}

	public InstanceTimeoutEvent( String runId, long transactionId, long txnEndTime ) {
		this();
		this.runId			= runId;
		this.transactionId	= transactionId;
		this.txnEndTime		= txnEndTime;
	}

	// ========================================================================
	// ~ Methods
	// ========================================================================

	public String getRunId() {
		return runId;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public long getTxnEndTime() {
		return txnEndTime;
	}

	public void serialize( DataOutput output ) throws IOException {
		// runId goes through the superclass's null-aware string helper, so it may be null. The two
		// longs follow in the order that deserialize reads them.
		writeStringOrNull( output, getRunId() );
		output.writeLong( getTransactionId() );
		output.writeLong( getTxnEndTime() );
	}

	public void deserialize( DataInput input ) throws IOException {
		// This must mirror serialize field for field. Otherwise the longs are read from the wrong
		// bytes.
		runId				= readStringOrNull( input );
		transactionId		= input.readLong();
		txnEndTime			= input.readLong();
	}

	public String toString() {
		return "InstanceTimeoutEvent("
				+"runId="+getRunId()
				+",transactionId="+getTransactionId()
				+",txnEndTime="+getTxnEndTime()
				+")";
	}

	public void dump() {
		System.out.println( "runId = "+getRunId() );
		System.out.println( "transactionId = "+getTransactionId() );
		System.out.println( "txnEndTime = "+getTxnEndTime() );
	}
}
