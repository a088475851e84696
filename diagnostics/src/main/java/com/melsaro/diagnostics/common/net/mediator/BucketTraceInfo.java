/*
 * Reports a bucket type, an OpalTimestamp bucket and a list of TxnInfo records as an SMEvent,
 * passing the byte 5 to the SMEvent constructor. On the wire it is the int type, the timestamp, an
 * int count, then each TxnInfo in list order; deserialize reads the same sequence into a new
 * ArrayList. The list is held by reference: the full constructor stores the caller's list and
 * addTxnInfo appends to it. The no-argument constructor leaves the list null until deserialize
 * runs.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Event indicating that this agent has reached a particular bucket
 *
 */

public class BucketTraceInfo extends SMEvent
{
    private int bucketType;
    private OpalTimestamp bucket;
    private List<TxnInfo> txnInfoList;

    public BucketTraceInfo()
    {
        super((byte) 5);
    }

    public BucketTraceInfo(int bucketType, OpalTimestamp bucket, List<TxnInfo> txnInfoList)
    {
        this();
        this.bucketType = bucketType;
        this.bucket = bucket;
        // The list is assigned as given, so later changes by the caller show up in this event and
        // in what serialize writes.
        this.txnInfoList = txnInfoList;
    }

    public int getBucketType()         { return bucketType; }
    public OpalTimestamp getBucket()   { return bucket; }
    public void addTxnInfo(TxnInfo txnInfo)
    {
        // Throws NullPointerException while the list is null, as after the no-argument constructor
        // before deserialize.
        txnInfoList.add(txnInfo);
    }

    public void serialize(DataOutput dataOutput) throws IOException
    {
        dataOutput.writeInt(getBucketType());
        getBucket().serialize(dataOutput);
        // The count tells deserialize how many records follow; for example, a list of 3 writes 3
        // and then three TxnInfo records.
        dataOutput.writeInt(txnInfoList.size());
        for (TxnInfo info : txnInfoList)
        {
            info.serialize(dataOutput);
        }
    }

    public void deserialize(DataInput dataInput) throws IOException
    {
        bucketType    = dataInput.readInt();

        bucket        = new OpalTimestamp();
        bucket.deserialize(dataInput);

        int numTxnInfo = dataInput.readInt();
        // A negative count is rejected as IOException; without this check the loop would run zero
        // times and quietly yield an empty list.
        if (numTxnInfo < 0)
        {
            throw new IOException("Invalid TxnInfo count: " + numTxnInfo);
        }
        txnInfoList = new ArrayList<TxnInfo>();
        for (int i=0; i<numTxnInfo; ++i)
        {
            TxnInfo txnInfo = new TxnInfo();
            txnInfo.deserialize(dataInput);
            txnInfoList.add(txnInfo);
        }
    }

    public String toString()
    {
        return "BucketTraceInfo(" +
                "type=" + type +
                ",version=" + version +
                ",bucketType=" + getBucketType() +
                ",bucket=" + getBucket() +
                ",txnInfoList=" + txnInfoList +
                ")";
    }

    public void dump()
    {
        System.out.println("bucketType = " + getBucketType());
        System.out.println("bucket = " + getBucket());
        System.out.println("txnInfoList = " + txnInfoList);
    }

    /**
     * Returns the live list as a raw List, so callers see and can change this event's records.
     */
    public List getTxnInfoList(){
        return txnInfoList;
    }
}
