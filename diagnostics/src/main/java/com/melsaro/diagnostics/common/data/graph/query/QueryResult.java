/*
 * Base for serializable query results: it writes a version on output and keeps the version read
 * back on input.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public abstract class QueryResult implements IQueryResult {	
	private static final long serialVersionUID = -6933065811921267213L;
	
	/**
	 * Stays 16 for results built in memory; the deserializing constructor replaces it with the
	 * version read from the stream.
	 */
	protected byte sentVersion = 16;		

	public QueryResult() {
	}

	public QueryResult(IWritable.DataIn input) throws IOException {
		this.sentVersion = input.readAndCheckVersion(this);
	}
	
	public Class<?> getWritableClass() {
		return getClass();
	}

	public void write(IWritable.DataOut output) throws IOException {
		output.writeVersion();
	}

	public void collateResult(IQueryResult otherResult) {
        if (!isCollatable())
            throw new UnsupportedOperationException("This Query Result is not collatable");
        throw new UnsupportedOperationException("Not yet implemented");        
	}
}
