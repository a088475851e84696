/*
 * Wraps any Serializable object as a query result that getOldSerializedObject hands back as is,
 * and reports itself as never collatable with other results.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

/**
 * generic query result that holds on to any Serializable object.
 */
public class GenericQueryResult extends QueryResult {

	private Serializable obj;
	
	public GenericQueryResult(Serializable obj) {
	    this.obj = obj;
	}

	public GenericQueryResult(IWritable.DataIn input) throws IOException {
	    // The version header is consumed first, and then the stream form is refused with
	    // UnsupportedOperationException.
	    input.readAndCheckVersion(this);
	    throw new UnsupportedOperationException();
	}
	
	@Override
	public void write(IWritable.DataOut output) throws IOException {
	    output.writeByte( output.getTargetRelease(), "targetRelease");
	    throw new UnsupportedOperationException();
	}


    @Override
    public Serializable getOldSerializedObject() {

        return obj;
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public boolean isCollatable() {

       // An arbitrary wrapped object gives no general way to merge two results.
       return false;
    }
}
