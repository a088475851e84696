package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Container for data associated with an MQ Channel
 */
public class MQChannelData extends AbstractMQData {

    public static final String QUERY_PATH_KEY = "channels" ;
    private static final long serialVersionUID = 3257154151104929255L;

    // the mq type is passed in as an int, see setType(int)
    public static final String MQ_CHANNEL_TYPE_SENDER = "Sender Channel";
    public static final String MQ_CHANNEL_TYPE_CLUSTER_SENDER = "Cluster Sender Channel";
    public static final String MQ_CHANNEL_TYPE_SERVER = "Server Channel";
    public static final String MQ_CHANNEL_TYPE_SERVER_CONNECTION = "Server Connection Channel";

    public static final String MQ_CHANNEL_TYPE_RECEIVER = "Receiver Channel";
    public static final String MQ_CHANNEL_TYPE_CLIENT_CONNECTION = "Client Connection Channel";
    public static final String MQ_CHANNEL_TYPE_CLUSTER_RECEIVER = "Cluster Receiver Channel";
    public static final String MQ_CHANNEL_TYPE_REQUESTOR = "Requestor Channel";
    public static final String MQ_CHANNEL_TYPE_UNKNOWN = "Unknown";

    /**
     * Template instance with an empty name; it reports no identifying query properties and always
     * allows inspection of node info items.
     */
    public static MQChannelData META = new MQChannelData("") {
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {

        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }
    };
    public final static long identifier = 274878431232L ;
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    static {
        // NAME_QK is assigned inside this put call, so it is set once the class is initialized;
        // the key value matches the one getName() reads, and the two must stay equal.
        queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<AbstractMQData>("name", NodeIdentifier.MQ_CHANNEL_NAME));
    }

    protected MQChannelData(String channelName, NodeIdentifier nid) {
        // The first name slot is left null and the channel name goes in the second slot, matching
        // the single-argument constructor.
        super(nid.derive(identifier, new String[] {null, channelName}));
    }

    public MQChannelData(String channelName) {
        super(identifier, new String[] {null, channelName});
    }

    public MQChannelData(IWritable.DataIn input) throws IOException {
        super(input);
    }
    
    public MQChannelData(IQueryPathElement element) {
    	super(element);
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
    }
    
    @Override
    public long getNodeDataType() {
        return MQ_CHANNEL_TYPE ;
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
        return nodeIdentifier.getValue(NodeIdentifier.MQ_CHANNEL_NAME);
    }

	public static final QueryField<AbstractMQData> NAME_QK ;
    
    @Override
    public void writeXML(HierarchicalStreamWriter writer) {
        // Nothing is written when the identifier holds no name.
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
    
    /**
     * Shared array returned to every caller, so callers must not modify it.
     */
    private final static NIIKey[] MQ_CHANNEL_NII_KEYS = 
        new NIIKey[] { NIIKey.mq_channel_type } ;
    
    @Override
    protected NIIKey[] getTypeSpecificNIIKeys() {
        return MQ_CHANNEL_NII_KEYS;
    }
    
    /**
     * Gets the string representation of this MQ-channel's type (see
     * <code>setType(int)</code>, <code>isReceiver</code>,
     * and <code>isSender</code> for available MQ types).
     * 
     * @return this MQ-channel's type
     */
    public String getType() {
        // Reads the same unspecified path key that setType writes and isSender/isReceiver read.
        String type = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.mq_channel_type.toString());
        return type;
    }

    /**
     * Sets this MQ-channel's type.
     * 
     * @param mqTypeId this MQ-channel's type
     * @see isReceiver
     * @see isSender
     */
    public void setType(int mqTypeId) {
        String typeStr = null ;
        // Codes 5 and any other unlisted value map to Unknown, which counts as neither sender nor
        // receiver.
        switch (mqTypeId) {
        case 1:
            typeStr = MQ_CHANNEL_TYPE_SENDER;
            break;
        case 2:
            typeStr = MQ_CHANNEL_TYPE_SERVER;
            break;
        case 3:
            typeStr = MQ_CHANNEL_TYPE_RECEIVER;
            break;
        case 4:
            typeStr = MQ_CHANNEL_TYPE_REQUESTOR;
            break;
        case 6:
            typeStr = MQ_CHANNEL_TYPE_CLIENT_CONNECTION;
            break;
        case 7:
            typeStr = MQ_CHANNEL_TYPE_SERVER_CONNECTION;
            break;
        case 8:
            typeStr = MQ_CHANNEL_TYPE_CLUSTER_RECEIVER;
            break;            
        case 9:
            typeStr = MQ_CHANNEL_TYPE_CLUSTER_SENDER;
            break;
        default:
            typeStr = MQ_CHANNEL_TYPE_UNKNOWN ;
            break;
            
        }
        // The stored string is what isSender and isReceiver compare against, so renaming a type
        // constant changes how stored channels classify.
        setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.mq_channel_type.toString(), typeStr);
    }

    /**
     * Determines whether this MQ-channel is some sort of sender channel. For
     * the list of available MQ-channel types, see <code>setType(int)</code>.
     * 
     * @return whether this channel is a sender
     * @see isReceiver
     * @see setType
     */
    public boolean isSender() {
        // A channel whose type was never set returns false here and from isReceiver.
        String type = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.mq_channel_type.toString());
        if (type == null) {
            return false;
        }
        // Server Connection counts as a sender and Client Connection as a receiver; each set type
        // falls in at most one group.
        return type.equals(MQ_CHANNEL_TYPE_SERVER) || 
            type.equals(MQ_CHANNEL_TYPE_SENDER) || 
            type.equals(MQ_CHANNEL_TYPE_SERVER_CONNECTION) ||
            type.equals(MQ_CHANNEL_TYPE_CLUSTER_SENDER) ;
    }

    /**
     * Determines whether this MQ-channel is some sort of receiver channel. For
     * the list of available MQ-channel types, see
     * <code>setType(int)</code>.
     * 
     * @return whether this channel is a receiver
     * @see isSender
     * @see setType
     */
    public boolean isReceiver() {
        String type = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.mq_channel_type.toString());
        if (type == null) {
            return false;
        }
        return type.equals(MQ_CHANNEL_TYPE_REQUESTOR) || 
            type.equals(MQ_CHANNEL_TYPE_RECEIVER) || 
            type.equals(MQ_CHANNEL_TYPE_CLIENT_CONNECTION) ||
            type.equals(MQ_CHANNEL_TYPE_CLUSTER_RECEIVER) ;
    }




}
