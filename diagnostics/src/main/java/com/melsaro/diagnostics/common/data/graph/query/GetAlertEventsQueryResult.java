/*
 * Carries an AlertEventHolder as a query result and sends it as one UTF string built by
 * SerializedDataTransporter, after the base fields and a version marker. Results from several
 * sources are merged by collateResult, which adds the other holder's events into this holder's
 * set.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;

import java.io.IOException;
import java.io.Serializable;

public class GetAlertEventsQueryResult extends QueryResult {
    private final AlertEventHolder alertEventHolder;

    public GetAlertEventsQueryResult( AlertEventHolder alertEventHolder) {
        this.alertEventHolder = alertEventHolder;
    }

    public GetAlertEventsQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);

        String encodedEvents = input.readUTF();
        try {
            this.alertEventHolder = (AlertEventHolder) SerializedDataTransporter.decodeAndDeserialize(encodedEvents);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is wrapped as the cause of an IOException, so the constructor
            // keeps its stream-reading signature.
            throw (IOException) new IOException().initCause(e);
        }
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);

        // Must mirror the stream constructor in order: base fields, version 1, then the encoded
        // holder string.
        String encodedMetaData = SerializedDataTransporter.serializeAndEncode(alertEventHolder);
        output.writeUTF(encodedMetaData, "encodedMetaData");
    }

    @Override
    public Serializable getOldSerializedObject() {
        return alertEventHolder;
    }

    @Override
	public boolean isCollatable() {
        return true;
    }

    @Override
    public void collateResult(IQueryResult otherResult ) {
        if( !(otherResult instanceof GetAlertEventsQueryResult) ) {
            throw new IllegalArgumentException( "Can not collate ' " + otherResult.getClass() + "' into '" + getClass() + "'" );
        }

        GetAlertEventsQueryResult otherMetaResult = (GetAlertEventsQueryResult) otherResult;
        AlertEventHolder otherHolder = (AlertEventHolder) otherMetaResult.getOldSerializedObject();
        AlertEventHolder thisHolder = (AlertEventHolder) this.getOldSerializedObject();
        if( thisHolder.getAlertEventSet() != null && otherHolder.getAlertEventSet() != null ) {
            // Changes this result's holder in place and leaves the other result's holder as it
            // was.
            thisHolder.getAlertEventSet().addAll( otherHolder.getAlertEventSet() );
        } else {
            // If either side has no event set, the merge stops with IllegalStateException instead
            // of quietly dropping events.
            throw new IllegalStateException( "Alert event set should not be null." );
        }
    }
}
