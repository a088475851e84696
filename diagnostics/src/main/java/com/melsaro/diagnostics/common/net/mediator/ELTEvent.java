/*
 * Carries one transaction event as an SMEvent: a type, run id, transaction id, event timestamp,
 * bucket timestamp, received time and an optional BPMModelInfo. serialize and deserialize handle
 * these fields in a fixed order, with a flag byte before the model so the reader knows whether one
 * follows. No constructor sets the bucket; it starts as an empty OpalTimestamp and is assigned
 * later through setBucket.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.bpm.BPMModelInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * ELT Event message, carrying the transaction type, run id, transaction id,
 * timestamps and an optional BPM model.
 *
 */

public class ELTEvent extends SMEvent
{
    private int txnType;
    private String runId;
    private long transactionId;
    /**
     * Both timestamps start as fresh instances so serialize has something to write even when no
     * constructor set them; the full constructors replace timestamp but never bucket.
     */
    private OpalTimestamp timestamp = new OpalTimestamp();
    private OpalTimestamp bucket = new OpalTimestamp();
    /**
     * Stays -1 for instances from the no-argument constructor until deserialize overwrites it.
     */
    private long receivedTimestamp = -1;
    private BPMModelInfo bpmModelInfo = null;

    public ELTEvent()
    {
        super((byte) 1);
    }

    public ELTEvent(int txnType, String runId, long transactionId, OpalTimestamp timestamp, long receivedTimestamp)
    {
        this();
        this.txnType = txnType;
        this.runId = runId;
        this.transactionId = transactionId;
        this.timestamp = timestamp;
        this.receivedTimestamp = receivedTimestamp;
    }

    public ELTEvent(int txnType, String runId, long transactionId, OpalTimestamp timestamp, long receivedTimestamp,
        BPMModelInfo bpmModelInfo)
    {
        // Chains to the five-argument constructor, so the model is the only field added here.
        this(txnType, runId, transactionId, timestamp, receivedTimestamp);
        this.bpmModelInfo = bpmModelInfo;
    }

    public int getTxnType()             { return txnType; }
    public String getRunId()            { return runId; }
    public long getTransactionId()      { return transactionId; }
    public OpalTimestamp getTimestamp() { return timestamp; }
    public OpalTimestamp getBucket()    { return bucket; }
    public void setBucket(OpalTimestamp bucket) { this.bucket = bucket; }
    public long getReceivedTimestamp()  { return receivedTimestamp; }
    public BPMModelInfo getBPMModelInfo()   { return bpmModelInfo; }

    public void serialize(DataOutput dataOutput) throws IOException
    {
        dataOutput.writeInt(getTxnType());
        // runId goes through the SMEvent helper that pairs with readStringOrNull in deserialize,
        // so the two sides must stay in step.
        writeStringOrNull(dataOutput, getRunId());
        dataOutput.writeLong(getTransactionId());
        // timestamp must be non-null; a constructor given a null timestamp leads to
        // NullPointerException here.
        getTimestamp().serialize(dataOutput);
        getBucket().serialize(dataOutput);
        dataOutput.writeLong(getReceivedTimestamp());
        // A flag byte marks whether a BPM model follows: 0 for none, 1 for present.
        if (bpmModelInfo == null)
        {
            dataOutput.writeByte(0);
        }
        else
        {
            dataOutput.writeByte(1);
            bpmModelInfo.serialize(dataOutput);
        }
    }

    public void deserialize(DataInput dataInput) throws IOException
    {
        txnType       = dataInput.readInt();
        runId         = readStringOrNull(dataInput);
        transactionId = dataInput.readLong();
        timestamp     = new OpalTimestamp();
        timestamp.deserialize(dataInput);
        bucket        = new OpalTimestamp();
        bucket.deserialize(dataInput);
        receivedTimestamp = dataInput.readLong();
        // See serialize for the meaning of the flag byte
        byte modelInfoFlag = dataInput.readByte();
        // Any positive flag counts as a model present, though serialize writes only 0 or 1; zero
        // or a negative byte means no model.
        if (modelInfoFlag>0)
        {
            bpmModelInfo = new BPMModelInfo();
            bpmModelInfo.deserialize(dataInput);
        }
        else
        {
            // Reset so that an instance deserialized twice does not keep a model from the earlier
            // read.
            bpmModelInfo = null;
        }
    }

    public String toString()
    {
        return "ELTEvent(" +
                "type=" + type +
                ",version=" + version +
                ",txnType=" + getTxnType() +
                ",runId=" + getRunId() +
                ",transactionId=" + getTransactionId() +
                ",timestamp=" + getTimestamp() +
                ",bucket=" + getBucket() +
                ",receivedTimestamp=" + getReceivedTimestamp() +
                (bpmModelInfo != null ? ", bpmModelInfo=" + bpmModelInfo.toString() : "") +
                ")";
    }

    /**
     * Unlike toString, this always prints a bpmModelInfo line, showing (null) when there is no
     * model.
     */
    public void dump()
    {
        System.out.println("txnType = " + getTxnType());
        System.out.println("runId = " + getRunId());
        System.out.println("transactionId = " + getTransactionId());
        System.out.println("timestamp = " + getTimestamp());
        System.out.println("bucket = " + getBucket());
        System.out.println("receivedTimestamp = " + getReceivedTimestamp());
        System.out.println("bpmModelInfo = " + (bpmModelInfo != null ? bpmModelInfo.toString() : "(null)"));
    }

}
