/*
 * Carries a mutable ArrayList of IAggregateTimedRecord in a Serializable wrapper; size only
 * presizes it, and getSlices returns that same list for callers to fill in place.
 */
package com.melsaro.diagnostics.common.io.profiler;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple serializable struct to pass around Lists of IAggregateTimedRecords.
 */
public class SliceList implements Serializable {

    public List<IAggregateTimedRecord> slices;

    public SliceList(int size) {
        slices = new ArrayList<IAggregateTimedRecord>(size);
    }

    public List<IAggregateTimedRecord> getSlices(){
        return slices;
    }
}
