/*
 * Message carrying a transaction instance's type, run id, transaction id and grouping. `serialize`
 * and `deserialize` use the same field order: int type, nullable string, long id, then the
 * `GroupBy`'s own encoding.
 */
package com.melsaro.diagnostics.common.net.mediator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NewInstanceEvent
		extends SMEvent {
	public NewInstanceEvent() {
		// Both constructors tag the event with type byte 0. The no-argument form leaves the fields
		// at their defaults until `deserialize` fills them.
		super((byte) 0);
	}

	public NewInstanceEvent(int txnType, String runId, long transactionId, GroupBy groupBy) {
		this();
		this.runId = runId;
		this.transactionId = transactionId;
		this.txnType = txnType;
		this.groupBy = groupBy;
	}

	public String getRunId() {
		return runId;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public int getTxnType() {
		return txnType;
	}

	public GroupBy getGroupBy() {
		return groupBy;
	}

	private String runId;
	private long transactionId;
	private int txnType;
	private GroupBy groupBy;

	/**
	 * Requires a non-null `groupBy`, since its own `serialize` is called; `runId` may be null.
	 */
	@Override
	public void serialize(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(getTxnType());
		SMEvent.writeStringOrNull(dataOutput, getRunId());
		dataOutput.writeLong(getTransactionId());
		getGroupBy().serialize(dataOutput);
	}

	/**
	 * Always replaces `groupBy` with a fresh instance filled from the input, so the read must
	 * follow the exact order used by `serialize`.
	 */
	@Override
	public void deserialize(DataInput dataInput) throws IOException {
		txnType = dataInput.readInt();
		runId = SMEvent.readStringOrNull(dataInput);
		transactionId = dataInput.readLong();
		groupBy = new GroupBy();
		groupBy.deserialize(dataInput);
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("NewInstanceEvent");
		buff.append("(");

		buff.append("type=");
		buff.append(this.type);
		buff.append(",");

		buff.append("version=");
		buff.append(this.version);
		buff.append(",");

		buff.append("runId=");
		buff.append(getRunId());
		buff.append(",");

		buff.append("transactionId=");
		buff.append(getTransactionId());
		buff.append(",");

		buff.append("txnType=");
		buff.append(getTxnType());
		buff.append(",");

		buff.append("groupBy=");
		buff.append(getGroupBy());

		buff.append(")");
		return buff.toString();
	}

	/**
	 * Prints the payload fields to standard output; unlike `toString`, it omits type and version.
	 */
	@Override
	public void dump() {
		System.out.println("runId = " + getRunId());
		System.out.println("transactionId = " + getTransactionId());
		System.out.println("txnType = " + getTxnType());
		System.out.println("groupBy = " + getGroupBy());
	}
}
