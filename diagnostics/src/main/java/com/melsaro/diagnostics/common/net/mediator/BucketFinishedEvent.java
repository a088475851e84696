/*
 * Carries a bucket type and an OpalTimestamp bucket as an SMEvent, passing the byte 4 to the
 * SMEvent constructor. serialize writes the int and then the timestamp, and deserialize reads them
 * back in that same order. The no-argument constructor leaves both fields unset so deserialize can
 * fill them. The two-argument constructor chains to it, so the byte given to SMEvent is the same
 * either way.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Event indicating that events have been completely processed within a particular bucket
 *
 */

public class BucketFinishedEvent extends SMEvent
{
    private int bucketType;
    private OpalTimestamp bucket;

    public BucketFinishedEvent()
    {
        super((byte) 4);
    }

    public BucketFinishedEvent(int bucketType, OpalTimestamp bucket)
    {
        this();
        this.bucketType = bucketType;
        this.bucket = bucket;
    }

    public int getBucketType()         { return bucketType; }
    public OpalTimestamp getBucket()   { return bucket; }

    public void serialize(DataOutput dataOutput) throws IOException
    {
        dataOutput.writeInt(getBucketType());
        // bucket must be non-null here; an instance made with the no-argument constructor and
        // never deserialized throws NullPointerException.
        getBucket().serialize(dataOutput);
    }

    public void deserialize(DataInput dataInput) throws IOException
    {
        bucketType    = dataInput.readInt();

        // A new OpalTimestamp is filled on each read rather than reusing one a caller may still
        // hold.
        bucket        = new OpalTimestamp();
        bucket.deserialize(dataInput);
    }

    public String toString()
    {
        return "BucketFinishedEvent(" +
                "type=" + type +
                ",version=" + version +
                ",bucketType=" + getBucketType() +
                ",bucket=" + getBucket() +
                ")";
    }

    public void dump()
    {
        System.out.println("bucketType = " + getBucketType());
        System.out.println("bucket = " + getBucket());
    }
}
