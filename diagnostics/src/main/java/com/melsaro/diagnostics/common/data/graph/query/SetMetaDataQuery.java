/*
 * Carries a node metadata object, still in encoded string form, together with its type, so it can
 * be applied to a tree node. It is built either from action parameters, where both "type" and
 * "metadata" are required, or from a stream after the superclass fields. getNodeMetaData decodes
 * and deserializes the string only when called. The metric type ordinal it renders and prints
 * comes from the superclass.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;

import java.io.IOException;
import java.util.Map;

/**
 * query that sets a NodeMetaData object on a tree node
 */
public class SetMetaDataQuery extends MetaDataQuery {

    /**
     * Kept encoded; turned into an object only in getNodeMetaData.
     */
    private final String encodedMetaData;

    private final String metadataType;

    public SetMetaDataQuery( Map<String,String> requestMap, QueryFactory.Param actionParameters ) throws InvalidQueryException {
        super( requestMap, actionParameters );

        String type = actionParameters.getPropertyValue( "type" );
        if ( null == type )
            throw new InvalidQueryException( "The 'type' parameter on '" + getQueryAction() + "' action is missing" );
        metadataType = type;

        String encodedMetaData = actionParameters.getPropertyValue( "metadata" );
        if ( null == encodedMetaData )
            throw new InvalidQueryException( "The 'metadata' parameter on 'set_meta' action is missing" );

        this.encodedMetaData = encodedMetaData;
    }

    public SetMetaDataQuery( IWritable.DataIn dataIn ) throws IOException {
        super( dataIn );
        // The version is checked but otherwise unused; type is read before metadata, matching
        // write.
        dataIn.readAndCheckVersion( this );

        metadataType = dataIn.readAnyString();
        encodedMetaData = dataIn.readAnyString();
    }

    protected String getQueryAction() {
        return "set_meta";
    }

    protected void addActionParameters( StringBuffer action ) {
        super.addActionParameters( action );
        if ( action.length() > 0 ) action.append( "," );
        action.append( "type" ).append( "='" );
        action.append( metadataType ).append( "'," );
        action.append( "metadata" ).append( "='" );
        // Type and metadata are appended as they are; metricType uses the superclass's ordinal.
        action.append( encodedMetaData ).append( "'," );
        action.append( "metricType" ).append( "='" );
        action.append( metricTypeOrdinal ).append( '\'' );
    }

    public NodeMetaData getNodeMetaData() throws IOException, ClassNotFoundException, ClassCastException {
        // A decoded object that is not NodeMetaData surfaces as ClassCastException; decoding and
        // class lookup failures surface as the declared IOException and ClassNotFoundException.
        return (NodeMetaData) SerializedDataTransporter.decodeAndDeserialize( encodedMetaData );
    }

    public void write( IWritable.DataOut dataOut ) throws IOException {
        super.write( dataOut );

        // The version 1 marker must precede the fields, because the stream constructor checks it
        // before reading them.
        dataOut.writeCycloneVersion( 1 );
        dataOut.writeAnyString( metadataType, "metadataType" );
        dataOut.writeAnyString(
                encodedMetaData, "encodedMetaData" );
    }

    public int getRequiredPrivilegeMask( ISymbolManager symbolManager, SessionData sessionData ) {
        return MODIFY_METADATA_PRIVILEGE;
    }

    public String getMetadataType() {
        return metadataType;
    }

    /**
     * @todo replace with propery toString that conveys all the attributes of this object
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append( "SetMetaDataQuery[" );
        buf.append( metadataType ).append( ',' );
        // Indexes Metric.Type.values() with the stored ordinal, so an out-of-range ordinal throws
        // here.
        buf.append( Metric.Type.values()[metricTypeOrdinal] );
        buf.append( ']' );
        return buf.toString();
    }
}
