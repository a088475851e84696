/*
 * Collects, for one probe and one sample time, a JVM heap reading and a list of per-collection
 * samples built from capture events. Both event entry points go through setTimestamp, which takes
 * the record's timestamp from the first event and throws on any later event with a different one.
 * The first-heap fields hold the earliest heap state seen. The long-based setter and
 * updateJVMHeapFirstData let callers overwrite the current heap values while keeping the earliest
 * one. Non-raw records also carry a map of first values keyed by instance id.
 */
package com.melsaro.diagnostics.ec.lwmd;

import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.data.captureevents.IJVMHeapEvent;
import com.melsaro.diagnostics.common.data.captureevents.ILWMDEvent;
import com.melsaro.diagnostics.common.data.captureevents.ILWMDSampleEvent;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.ec.api.IAggregateableObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LWMDData implements IAggregateableObject {
    /**
     * Indexed by the TYPE_ constants below, so the order must match: 0 raw, 1 short, 2 long. Any
     * type outside 0 to 2 makes both getTypeString methods throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] typeToString = {"Raw", "Short", "Long"};
    public static final int TYPE_RAW_DATA = 0;
    public static final int TYPE_SHORT_TERM = 1;
    public static final int TYPE_LONG_TERM = 2;

    public static String getTypeString(int type) {return typeToString[type];}

    private ProbeInfo probe;
    private int type;
    /**
     * Long.MIN_VALUE means no timestamp yet; setTimestamp adopts the first event's adjusted time
     * while it still holds this value.
     */
    private long timestamp = Long.MIN_VALUE;

    private long heapUsed;
    private long heapTotal;
    // holds the state of heap from the earliest heap event
    private long heapUsedFirst;
    private long heapTotalFirst;
    /**
     * Starts at Long.MAX_VALUE so that the first updateJVMHeapFirstData call with any smaller
     * timestamp replaces the first-heap values.
     */
    private long heapFirstTimestamp = Long.MAX_VALUE;

    /**
     * getSampleDataList returns this list itself, so changes callers make to it show up here and
     * in toString.
     */
    private List<LWMDSampleData> sampleDataList = new ArrayList<LWMDSampleData>();
	
	// only kept for aggregated (non-raw) data
	OpenIntObjectHashMap firstValues;

    public OpenIntObjectHashMap getFirstValues() {
		return firstValues;
	}
    
	public int getType() {
		return type;
	}
	
	public LWMDData(ProbeInfo probe, int type)
    {
        this.probe = probe;
        this.type = type;
	    firstValues = type != TYPE_RAW_DATA ? new OpenIntObjectHashMap() : null;
    }

    /**
     * setTimestamp runs first, so a heap event whose time differs from the record's throws before
     * any heap field changes. On success, this reading also becomes the first-heap values and
     * their timestamp.
     */
    public void setJVMHeapData(IJVMHeapEvent event) throws LWMDException
    {
        setTimestamp(event);
        heapTotal = event.getHeapTotal();
        heapUsed = event.getHeapUsed();
        heapTotalFirst = event.getHeapTotal();
        heapUsedFirst = event.getHeapUsed();
        heapFirstTimestamp = this.timestamp;
    }

    /**
     * Overwrites the timestamp and current heap values without the setTimestamp check, and leaves
     * the first-heap values unchanged.
     */
    public void setJVMHeapData(long timestamp, long heapTotal, long heapUsed)
    {
        this.heapTotal = heapTotal;
        this.heapUsed = heapUsed;
        this.timestamp = timestamp;
    }

    /**
     * Keeps the earliest reading by replacing it only on a strictly earlier timestamp. Example:
     * calls at 200, then 100, then 150 leave the values from 100.
     */
    public void updateJVMHeapFirstData(long timestamp, long heapTotal, long heapUsed)
    {
        if (heapFirstTimestamp > timestamp) {
            heapUsedFirst = heapUsed;
            heapTotalFirst = heapTotal;
            heapFirstTimestamp = timestamp;
        }
    }

    private void setTimestamp(ILWMDEvent event) throws LWMDException
    {
        // The event time is passed through the probe's time info before the comparison, so the
        // stored timestamp is the adjusted value.
        long sampleTimestamp = probe.timeInfo.adjustTime(0, event.getSampleTimestamp());

        if (this.timestamp == Long.MIN_VALUE)
        {
            this.timestamp = sampleTimestamp;
        }
        else if (this.timestamp != sampleTimestamp)
        {
            throw new LWMDException("Recieved event with incorrect timestamp: " + event + " while existing timestamp was " + this.timestamp);
        }
    }

    public ProbeInfo getProbe() {
        return probe;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public long getHeapTotal() {
        return heapTotal;
    }

    public List<LWMDSampleData> getSampleDataList() {
        return sampleDataList;
    }

    public long getHeapUsedFirst() {
        return heapUsedFirst;
    }

    public long getHeapTotalFirst() {
        return heapTotalFirst;
    }

    public long getHeapFirstTimestamp() {
        return heapFirstTimestamp;
    }

    public void addSampleData(ILWMDSampleEvent event) throws LWMDException
    {
        // The timestamp check runs before the sample is built, so a mismatching event throws and
        // nothing is added to the list.
        setTimestamp(event);

        LWMDSampleData sampleData = new LWMDSampleData(
                event.getInstanceId(),
                event.getAllocationTimestamp(),
                event.getLocationId(),
                event.getCollectionClassToken(),
                event.getContainedTypeToken(),
                event.getSize(),
                event.getGrowth(),
                event.getTopNLists()
        );

        sampleDataList.add(sampleData);
    }

    @Override
    public int getAggregationAlgorithmType() {
        return 1;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Type="); buf.append(getTypeString());
        buf.append(" Probe="); buf.append(probe);
        buf.append(" Timestamp="); buf.append(timestamp);
        buf.append("\nHeapTotal="); buf.append(heapTotal);
        buf.append(" HeapUsed="); buf.append(heapUsed);
        buf.append("\nHeapTotalFirst="); buf.append(heapTotalFirst);
        buf.append(" HeapUsedFirst="); buf.append(heapUsedFirst);
        buf.append(" HeapFirstTimestamp="); buf.append(heapFirstTimestamp);
        buf.append("\nCollections:\n");
        for (Iterator iterator = sampleDataList.iterator(); iterator.hasNext();) {
            LWMDSampleData sampleData = (LWMDSampleData) iterator.next();
            buf.append("  ");
            buf.append(sampleData.toString());
            // The first-sample size and time are appended only for aggregated data that has an
            // entry for this instance id.
            if (firstValues != null)
            {
	            LWMDFirstValue firstValue = (LWMDFirstValue)(firstValues.get(sampleData.getInstanceId()));
	            if (firstValue != null) {
		            buf.append(" firstSampleSize=");
		            buf.append(firstValue.getSize());
		            buf.append(" firstSampleTimestamp=");
		            buf.append(firstValue.getTimestamp());
	            }
            }
            buf.append('\n');
        }
        return buf.toString();
    }

    public String getTypeString()
    {
        return typeToString[type];
    }

    /**
     * A null collection name is left out, and the class and method names are appended back to
     * back. Example: ("ArrayList", "Foo", "bar", 12) gives "ArrayList @: Foobar {offset 12}".
     */
    public String getFormattedAllocationPoint(String collectionName, String callerClassName, String callerMethodName, int byteCodeOffset)
    {
        StringBuffer buf = new StringBuffer("");

        if (collectionName != null)
            buf.append(collectionName);

        buf.append(" @: ");
        buf.append(callerClassName);
        buf.append(callerMethodName);
        buf.append(" {offset " + byteCodeOffset + "}");

        return buf.toString();
    }
}
