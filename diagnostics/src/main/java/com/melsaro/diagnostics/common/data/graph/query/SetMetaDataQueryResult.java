/*
 * Result of a metadata set that holds no data of its own. It writes only the base fields and a
 * version marker, is never collated, and gives Boolean.TRUE as its old serialized form.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

/**
 * result from a SetMetaDataQuery
 */
public class SetMetaDataQueryResult extends QueryResult {

    public SetMetaDataQueryResult() {
    }

    public SetMetaDataQueryResult( IWritable.DataIn in ) throws IOException 
    {
        super(in);
        in.readAndCheckVersion(this);        
    }


    public void write( IWritable.DataOut out ) throws IOException
    {
        super.write(out);
        // Written as version 1, which the stream constructor checks with readAndCheckVersion.
        out.writeCycloneVersion(1);
    }

    public Serializable getOldSerializedObject() {
        return Boolean.TRUE;
    }
    public boolean isCollatable() {
        return false;
    }

}
