/*
 * A record query whose action string depends on whether aggregate records are flattened.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;

public class RecordQuery extends Query {

	private boolean flattenedAggregateRecords;
	
	public RecordQuery(IWritable.DataIn input) throws IOException {
		super(input);
		// Its own version and flag are read after the base query's fields, matching the order
		// write uses.
		input.readAndCheckVersion(this);
		flattenedAggregateRecords = input.readBoolean();
	}
	
	public void write(IWritable.DataOut output) throws IOException {
		super.write(output);
		output.writeCycloneVersion(1);
		output.writeBoolean(flattenedAggregateRecords, "flattenedAggregateRecords");
	}

	public RecordQuery(Map<String, String> request, QueryFactory.Param actionParameter, boolean flattenedAggregateRecords) throws InvalidQueryException {
		super(request, actionParameter);
		this.flattenedAggregateRecords = flattenedAggregateRecords;
	}

	public boolean getFlattenedAggregateRecords() {
		return flattenedAggregateRecords;
	}

	@Override
	public String getQueryAction() {
		// "flatrecords" when flattened, otherwise "records".
		return flattenedAggregateRecords ? "flatrecords" : "records";
	}
}
