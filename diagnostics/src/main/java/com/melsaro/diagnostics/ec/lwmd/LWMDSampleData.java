/*
 * Holds the values of one sample event, copied in by the constructor and read back through
 * getters, with no setters. LWMDData builds one per sample event and uses its instance id as the
 * key for first values.
 */
package com.melsaro.diagnostics.ec.lwmd;

public class LWMDSampleData
{
    private int instanceId;
    private long allocationTimestamp;
    private int locationId;
    private int collectionClassToken;
    private int containedTypeToken;
    private int size;
    private int growth;
    /**
     * Stored exactly as the event supplies it; its bits are not interpreted anywhere here.
     */
    private byte topNLists;

    public LWMDSampleData(int instanceId, long allocationTimestamp, int locationId, int collectionClassToken, int containedTypeToken, int size, int growth, byte topNLists)
    {
        this.instanceId = instanceId;
        this.allocationTimestamp = allocationTimestamp;
        this.locationId = locationId;
        this.collectionClassToken = collectionClassToken;
        this.containedTypeToken = containedTypeToken;
        this.size = size;
        this.growth = growth;
        this.topNLists = topNLists;
    }

    public long getAllocationTimestamp() {
        return allocationTimestamp;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getCollectionClassToken() {
        return collectionClassToken;
    }

    public int getContainedTypeToken() {
        return containedTypeToken;
    }

    public int getSize() {
        return size;
    }

    public int getGrowth() {
        return growth;
    }

    public byte getTopNLists() {
        return topNLists;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("instanceId="); buf.append(instanceId);
        buf.append(" locationId="); buf.append(locationId);
        buf.append(" collectionClassToken="); buf.append(collectionClassToken);
        buf.append(" containedTypeToken="); buf.append(containedTypeToken);
        buf.append(" size="); buf.append(size);
        buf.append(" growth="); buf.append(growth);
        buf.append(" topNLists="); buf.append(topNLists);
        return buf.toString();
    }
}
