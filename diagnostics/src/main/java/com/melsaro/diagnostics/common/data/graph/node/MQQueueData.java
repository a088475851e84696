/*
 * Represents an MQ queue node in the diagnostics graph, identified only by its queue name. The
 * name sits in the second slot of the identifier values, and the first slot is left null. An
 * instance is built from a bare name, from a name derived from an existing NodeIdentifier, from a
 * serialized stream, or from a query path element; the last two go straight to AbstractMQData.
 * Queries reach the name through the single "name" entry in queryKeys, and writeXML emits it as
 * one element.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Container for data associated with an MQ Queue
 */
public class MQQueueData extends AbstractMQData {

    public static final String QUERY_PATH_KEY = "queues" ;
    private static final long serialVersionUID = 3257154151104929255L;

    /**
     * Static fields initialize in textual order, so this template is built while queryKeys and
     * NAME_QK are still null. Its overrides add no identifying query properties and allow NII
     * inspection.
     */
    public static MQQueueData META = new MQQueueData("") {
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {

        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }
    };
    /**
     * This is a compile-time constant, so it is already usable when META's constructor runs ahead
     * of the static block.
     */
    public final static long identifier = 549756338176L ;
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    
    static {
        // NAME_QK is assigned here, before its textual declaration. Java allows this for a blank
        // static final that appears on the left of an assignment inside a static initializer.
        queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<AbstractMQData>("name", NodeIdentifier.MQ_QUEUE_NAME));
    }

    protected MQQueueData(String queueName, NodeIdentifier nid) {
        super(nid.derive(identifier, new String[] { null, queueName }));
    }


    public MQQueueData(String queueName) {
        super(identifier, new String[] {null, queueName});
    }

    public MQQueueData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public MQQueueData(IQueryPathElement element) {
    	super(element);
    }
    
    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
    }

    @Override
    public long getNodeDataType() {
        return MQ_QUEUE_TYPE ;
    }

    @Override
    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    @Override
    public String getName() {
        return nodeIdentifier.getValue(NodeIdentifier.MQ_QUEUE_NAME);
    }

	public static final QueryField<AbstractMQData> NAME_QK ;
    
    @Override
    public void writeXML(HierarchicalStreamWriter writer) {
        // getName is null when no queue name is stored, and the name element is then left out
        // entirely.
        if (null != getName()) {
            writer.startNode("name");
            writer.setValue(getName());
            writer.endNode();
        }
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    
    
}
