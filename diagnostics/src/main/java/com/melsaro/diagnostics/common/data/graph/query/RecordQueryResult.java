/*
 * A query result holding a set of records, written as a count followed by each record through
 * WritableReader. Records are read back in the same order. It can be collated: another
 * RecordQueryResult's records are merged into this one's set by their node data.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RecordQueryResult extends QueryResult {

	private Set<IRecord> records;

	/**
	 * Keeps the given set itself, and collateResult later adds to that same set.
	 */
	public RecordQueryResult(Set<IRecord> records) {
		this.records = records;
	}
	
	public RecordQueryResult(IWritable.DataIn input) throws IOException {
		super(input);
		input.readAndCheckVersion(this);
		int count = input.readInt();
		records = new HashSet<IRecord>();
		for (int i = 0; i < count; i++){
			IRecord record = (IRecord) WritableReader.read(input, null); 
			records.add(record);
		}
	}

	public void write(IWritable.DataOut output) throws IOException {
		super.write(output);
		output.writeCycloneVersion(1);
		output.writeInt(records.size(), "recordsSize");
		// The count is always written, even zero, so the reader can loop exactly count times.
		if (records.size() > 0) {
			for (IRecord record: records)
				WritableReader.write(output, record, "record");
		}
	}
	
	public Set<IRecord> getRecords() {
		return records;
	}

	public Serializable getOldSerializedObject() {
		return (Serializable)records;
	}

	@Override
	public boolean isCollatable() {
		return true;
	}

	/**
	 * Indexes local records by getData. Each incoming record with a matching aggregate record is
	 * folded into it; any other incoming record is added to the set and replaces the index entry.
	 */
	@Override
	public void collateResult(IQueryResult otherResult) {
        // Any other result type is rejected with IllegalArgumentException.
        if (!(otherResult instanceof RecordQueryResult))
            throw new IllegalArgumentException("Can not collate ' "+otherResult.getClass()+"' into '"+getClass()+"'");

        Set<IRecord> otherRecords = ((RecordQueryResult) otherResult).getRecords();
        HashMap<INodeData, IRecord> localRecordsHM = new HashMap<INodeData, IRecord>();

        for (IRecord localRecord : records) {
            localRecordsHM.put(localRecord.getData(), localRecord);
		}

        for (IRecord otherRecord : otherRecords) {
            IRecord localRecord = localRecordsHM.get(otherRecord.getData());
            // A match that is not an IAggregateRecord is not merged, so the incoming record is
            // added next to it.
            if (localRecord != null && localRecord instanceof IAggregateRecord) {
                // Aggregate these
                ((IAggregateRecord)localRecord).aggregate(otherRecord, null);
            } else {
                // append
                records.add(otherRecord);
                localRecordsHM.put(otherRecord.getData(), otherRecord);
            }
        }
	}
}
