/*
 * Abstract base for arc nodes that link to an endpoint node, identified by endpoint id, target
 * name, target type and distributed source read from the node identifier. The endpoint object is
 * held apart from the identifier and travels after the base fields, both in the binary write and
 * read pair and in the XML output. Static helpers convert directions between the byte codes 0 and
 * 1, the letters 'o' and 'i', and the words outbound and inbound.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.INodeArcData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings("unchecked")
public abstract class AbstractNodeArcData
    extends AbstractNodeData
    implements INodeArcData, DistributedNodeData {

    private static final long serialVersionUID = 8809788341020998354L;

    /**
     * Shared by every subclass instance; it must be declared above the static block below, since
     * static initializers run in text order and that block fills it.
     */
    public static Map<String, QueryField> queryKeys =
        new HashMap<String, QueryField>();

    /**
     * The key values here must match the ones the getters read: ENDPOINT_ID for getEndpointId,
     * TARGET_NAME for getTargetName and TARGET_TYPE for getTargetType.
     */
    public static final QueryField<AbstractNodeArcData> ENDPOINT_ID_QK =
        new QueryField.IdentifyingQueryField<AbstractNodeArcData>("endpointId", NodeIdentifier.ENDPOINT_ID, 1);

    public static final QueryField<AbstractNodeArcData> TARGET_NAME_QK =
        new QueryField.IdentifyingQueryField<AbstractNodeArcData>("targetName", NodeIdentifier.TARGET_NAME, 1);

    public static final QueryField<AbstractNodeArcData> TARGET_TYPE_QK =
        new QueryField.IdentifyingQueryField<AbstractNodeArcData>("targetType", NodeIdentifier.TARGET_TYPE);

    static {
        queryKeys.put("endpointId", ENDPOINT_ID_QK);
        queryKeys.put("targetName", TARGET_NAME_QK);
        queryKeys.put("targetType", TARGET_TYPE_QK);
    }

    // endpoint id | target name | target type | distributed source
    protected static final long identifier = 2550661120L;

    /**
     * Null for arcs built from a query path element; the endpoint-reading methods below assume it
     * is set.
     */
    protected INodeData endpoint;

    protected AbstractNodeArcData(INodeData endpoint,
                                  long identifier, String[] name) {
        super(identifier, name);
        this.endpoint = endpoint;
    }

    protected AbstractNodeArcData(IQueryPathElement element) {
        super(element);
        endpoint = null;
    }

    protected AbstractNodeArcData(IWritable.DataIn input) throws IOException {
        super(input);
        // Reads the endpoint after the base fields, the same order write() emits them, so the two
        // must change together.
        endpoint = (INodeData) WritableReader.read(input, null);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // With a tokenizer the endpoint goes through it, otherwise through WritableReader; either
        // way it follows the base fields.
        if (null != output.getTokenizer())
            output.getTokenizer().write(output, endpoint, "endpoint");
        else
            WritableReader.write(output, endpoint, "endpoint");
    }

    public INodeData getEndpoint() {
        return endpoint;
    }

    public abstract INodeData discoveredEndpointKey();

    /**
     * Arc names come from TARGET_NAME, and both display-name getters below chain to this value.
     */
    public String getName() {
        return getTargetName();
    }
    public String getDefaultDisplayName() {
        return getName();
    }

    public final String getTargetName() {
        return getNodeIdentifier().getValue(NodeIdentifier.TARGET_NAME);
    }

    public String getTargetType() {
        return getNodeIdentifier().getValue(NodeIdentifier.TARGET_TYPE);
    }

    public String getTargetDisplayName() {
        return getTargetName();
    }

    /**
     * Returns false only for the two placeholder target names; a null target name still counts as
     * correlatable.
     */
    public boolean isCorrelatableTarget() {
        String targetName = getTargetName();
        return !("Unknown Database".equals(targetName)) &&
                !("Other".equals(targetName));
    }
    
    /**
     * Throws NullPointerException when endpoint is null, as it is for arcs built from a query path
     * element.
     */
    public final Properties getIdentifyingQueryPropertiesForEndpoint() {
        return endpoint.getIdentifyingQueryProperties();
    }

    public final String getEndpointId() {
        return getNodeIdentifier().getValue(NodeIdentifier.ENDPOINT_ID);
    }
    
    
    public String getDistributedSource() { 
    	return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE); 
    }

    /**
     * Each identifying field becomes its own element only when present, then the endpoint appends
     * its own XML, which again needs a non-null endpoint.
     */
    public void writeXML(HierarchicalStreamWriter writer) {
        if( null != getEndpointId() ) {
            writer.startNode("endpointId");
            writer.setValue(getEndpointId());
            writer.endNode();
        }
        if( null != getTargetName() ) {
            writer.startNode("targetName");
            writer.setValue(getTargetName());
            writer.endNode();
        }
        if( null != getTargetType()) {
            writer.startNode("targetType");
            writer.setValue(getTargetType());
            writer.endNode();
        }
        endpoint.writeXML(writer);
    }

    /**
     * Maps 'i' to 1 and 'o' to 0, the inverse of directionToChar; any other letter throws
     * IllegalStateException.
     */
    public static byte directionCharToByte(char dir) {
        switch( dir ) {
        case 'i':
            return 1;
        case 'o':
            return 0;
        }
        throw new IllegalStateException();
    }

    public static char directionToChar( byte dir ) {
        // Takes the first letter of the word, so 0 gives 'o' and 1 gives 'i', which round-trips
        // through directionCharToByte.
        return directionToString(dir).charAt(0);
    }

    public static String directionToString( byte dir ) {
        switch (dir) {
        case 0:
            return "outbound";
        case 1:
            return "inbound";
        }
        throw new IllegalStateException();
    }

    /**
     * Swaps 0 and 1 and rejects any other code with IllegalStateException.
     */
    public static byte invertDirection(byte direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
        }
       throw new IllegalStateException();
    }
    
    public String getOppositeDirectionString() {
        // For example a direction of 0 inverts to 1 and yields "inbound".
        return directionToString(invertDirection(getDirection()));
    }
    
    public int getStatusNodeType(){
		return WORSTCHILD_STATUS_NODE;
	}
    
    public boolean isMetaCapable() { return true; }
}
