package com.melsaro.diagnostics.common.modules.timemanager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *
 * A timestamp associated with a time environment, which can be written to and read from data streams.
 *
 */

public class OpalTimestamp
{
    /**
     * Its meaning depends on environment: it is relative to that environment's clock, and -1 means
     * no environment.
     */
    public long time;
    public int environment = -1;

    public OpalTimestamp()
    {
        // defaults, do nothing
    }

    public OpalTimestamp(int environment, long time)
    {
        this.environment = environment;
        this.time = time;
    }

    /**
     * The wire layout is an 8-byte time and then a 4-byte environment; deserialize has to read
     * them in this same order.
     */
    public void serialize(DataOutput dataOutput)
            throws IOException
    {
        dataOutput.writeLong(time);
        dataOutput.writeInt(environment);
    }

    public void deserialize(DataInput dataInput)
            throws IOException
    {
        time = dataInput.readLong();
        environment = dataInput.readInt();
    }

    public String toString()
    {
        return "OpalTimestamp(environment=" + environment + ",time=" + time + ")";
    }

}
