package com.melsaro.diagnostics.ec.lwmd;

/**
 * The first size seen for a sampled collection instance, and when it was seen.
 */
public class LWMDFirstValue
{
    private final long size;
    private final long timestamp;

    public LWMDFirstValue(long size, long timestamp)
    {
        this.size = size;
        this.timestamp = timestamp;
    }

    public long getSize()
    {
        return size;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
