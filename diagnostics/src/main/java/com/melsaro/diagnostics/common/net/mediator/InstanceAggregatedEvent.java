/*
 * Carries aggregated data for one transaction, grouping and time bucket as an SMEvent whose type
 * code 3 is passed to the superclass. The constructors only fill fields. serialize and deserialize
 * move the six fields in one fixed order: the two ints and the longs are written directly, while
 * GroupBy and OpalTimestamp encode themselves inline. dump prints the fields to standard output.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An InstanceAggregatedEvent is used to hold instance-level aggregated data.
 */
public class InstanceAggregatedEvent extends SMEvent {

	private long		transactionId;
	private int			txnType;
	private GroupBy		groupBy;
	private int			bucketType;
	private OpalTimestamp	bucket;
	/**
	 * Stays -1 in an event built with the no-arg constructor until deserialize overwrites it.
	 */
	private long		totalFragmentLatency = -1L;

	public InstanceAggregatedEvent() {
		super( (byte) 3 );
	}

	public InstanceAggregatedEvent( long transactionId, int txnType, GroupBy groupBy, int bucketType,
			OpalTimestamp bucket, long totalFragmentLatency ) {
		// Runs first so that the superclass receives type code 3 before any field is set.
		this();
		this.transactionId	= transactionId;
		this.txnType		= txnType;
		this.groupBy		= groupBy;
		this.bucket			= bucket;
		this.bucketType		= bucketType;
		this.totalFragmentLatency = totalFragmentLatency;
	}

	// ========================================================================
	// ~ Methods
	// ========================================================================

	public long getTransactionId() {
		return transactionId;
	}

	public int getTxnType() {
		return txnType;
	}

	public GroupBy getGroupBy() {
		return groupBy;
	}

	public int getBucketType() {
		return bucketType;
	}

	public OpalTimestamp getBucket() {
		return bucket;
	}

	public long getTotalFragmentLatency() {
		return totalFragmentLatency;
	}

	/**
	 * The order must match deserialize exactly, because a mismatch shifts every later field.
	 * groupBy and bucket are dereferenced here, so both must be non-null.
	 */
	public void serialize( DataOutput output ) throws IOException {
		output.writeLong( getTransactionId() );
		output.writeInt( getTxnType() );
		getGroupBy().serialize( output );
		output.writeInt( getBucketType() );
		getBucket().serialize( output );
		output.writeLong( getTotalFragmentLatency() );
	}

	public void deserialize( DataInput input ) throws IOException {
		transactionId	= input.readLong();
		txnType			= input.readInt();
		// A fresh GroupBy and OpalTimestamp are made on each read, so a reused event shares no
		// nested objects with its earlier contents.
		groupBy			= new GroupBy();
		groupBy.deserialize( input );
		bucketType		= input.readInt();
		bucket			= new OpalTimestamp();
		bucket.deserialize( input );
		totalFragmentLatency = input.readLong();
	}

	public String toString() {
		return "InstanceAggregatedEvent("
				+"type="+type
				+",version="+version
				+",transactionId="+getTransactionId()
				+",groupBy="+getGroupBy()
				+",bucketType="+getBucketType()
				+",bucket="+getBucket()
				+",totalFragmentLatency="+getTotalFragmentLatency()
				+")";
	}

	public void dump() {
		System.out.println( "transactionId = "+getTransactionId() );
		System.out.println( "txnType = "+getTxnType() );
		System.out.println( "bucketType = "+getBucketType() );
		System.out.println( "bucket = "+getBucket() );
		System.out.println( "totalFragmentLatency = "+getTotalFragmentLatency() );
		System.out.println( "groupBy = "+getGroupBy() );
	}
}
