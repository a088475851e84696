/*
 * Models an instance-pattern metric node whose identity is a Metric.Type key plus a type-id byte,
 * both stored in the nodeIdentifier. typeId and type are transient caches derived from those
 * values. Each constructor sets them, and readObject rebuilds them after Java deserialization. The
 * "id" query field reports the id as a decimal string, which the IQueryPathElement constructor
 * parses back. getServerCacheRecordType and writeJson read the cached values.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.json.JsonUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A <code>TreeData</code> is a pattern node for instance patterns.
 */
public class TreeData extends MetricData {
    private static final long serialVersionUID = -9002262940933680944L;

    public static final String QUERY_PATH_KEY = "instance";
    public static final String INSTANCE = "instance";

	public static final long identifier = 0x60000L;

    public static Map<String,QueryField> queryKeys = new HashMap<String,QueryField>();
    /**
     * Transient, so any new construction path must set this from the nodeIdentifier, as the
     * existing ones do.
     */
    private transient byte typeId;
    private transient Metric.Type type;
    static {
        queryKeys.put("type", new QueryField.IdentifyingQueryField<TreeData>("type", NodeIdentifier.TYPE));
        // Returns the byte in decimal rather than the stored one-character form. For example,
        // typeId 3 gives "3", which TreeData(IQueryPathElement) reads back with Byte.valueOf.
        queryKeys.put("id", new QueryField.IdentifyingQueryField<TreeData>("id", NodeIdentifier.TYPE_ID) {
            public String getValue(TreeData nodeData, long pathKey) {
                return Byte.toString(nodeData.getTypeId());
            }            
        });
    }

	public TreeData(Metric.Type type, byte typeId) {
        super(new Metric.Desc(INSTANCE, INSTANCE, Metric.Units.COUNT), null,
              new NodeIdentifier(identifier, type.getKey(), String.valueOf((char)typeId)));
        this.typeId = typeId;
        this.type = type;
	}

    private TreeData(Metric.Desc desc, String collector, String typeKey, byte typeId) {
        super(desc, collector, new NodeIdentifier(identifier, typeKey, String.valueOf((char)typeId)));
        this.typeId = typeId;
        // Unlike the public constructor, the type is looked up again from the stored TYPE value
        // through Metric.Type.get.
        this.type = Metric.Type.get(nodeIdentifier.getValue(NodeIdentifier.TYPE));
    }
    
    /**
     * The "id" match value must parse as a decimal byte. A value that is not numeric or lies
     * outside -128 to 127 throws NumberFormatException.
     */
    public TreeData (IQueryPathElement qpe) {
        this(new Metric.Desc(INSTANCE, INSTANCE, Metric.Units.COUNT), null,
             qpe.getFieldMatchValue("type"),
             Byte.valueOf(qpe.getFieldMatchValue("id")).byteValue());
    }
    
    public Map<String,QueryField> getQueryKeyMap() {return queryKeys; }

	public TreeData(IWritable.DataIn input) throws IOException {
        super(input, true);
        this.typeId = (byte) nodeIdentifier.getValue(NodeIdentifier.TYPE_ID).charAt(0);
        this.type = Metric.Type.get(nodeIdentifier.getValue(NodeIdentifier.TYPE));
	}

    /**
     * Rebuilds the two transient caches from the deserialized nodeIdentifier.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.typeId = (byte) nodeIdentifier.getValue(NodeIdentifier.TYPE_ID).charAt(0);
        this.type = Metric.Type.get(nodeIdentifier.getValue(NodeIdentifier.TYPE));
    }

    public Metric.Type getType() {
        return type;
    }
    public byte getTypeId() {
        return typeId;
    }

    public String getName(){
        return type.getKey();
    }

    public void writeXML(HierarchicalStreamWriter writer) {
        writer.startNode("type");
        writer.startNode("type");
        writer.setValue(getType().getKey());
        writer.endNode();
        writer.endNode();
		
        writer.startNode("typeId");
        writer.setValue(Byte.toString(getTypeId()));
        writer.endNode();
		
        writer.startNode("desc");
        writer.startNode("name");
        writer.setValue("instance");
        writer.endNode();
        writer.endNode();
    }

    /**
     * Builds a sample instance and prints its type and id to standard error.
     */
    public static void main(String[] args){
        TreeData tree = new TreeData(Metric.Type.get(Metric.Type.AVERAGE.getKey()),(byte)1);
        System.err.println("tree"+tree.getType());
        System.err.println("type"+tree.getTypeId());
    }
    public String getQueryPathKey() {
		return QUERY_PATH_KEY;
	}
    
    public long getIdentifier() {
    	// ORs the class constant into whatever the MetricData identifier is, so the bits of
    	// 0x60000L are always set.
    	return super.getIdentifier() | identifier;
 	}

    public int getStatusNodeType() {
        return NO_STATUS_NODE;
    }


    public int getServerCacheRecordType() {
        // TAGGED_TREE gives SERVER_STORED_TREE_RECORDS, every other type SERVER_STORED_TREE_RECORD;
        // a null type throws here.
        return this.type.equals(Metric.Type.TAGGED_TREE) ? SERVER_STORED_TREE_RECORDS : SERVER_STORED_TREE_RECORD;
    }

    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
        // Writes two name/value pairs separated by a comma, with no enclosing braces.
        output.write(JsonUtil.getJsonNameValuePair("type_id", Byte.valueOf(getTypeId())));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("name", getName()));
    }

	/**
	 * A meta instance with Metric.Desc.META, an empty type key and id 0. It adds no identifying
	 * query properties and describes itself as "instance".
	 */
	public static final TreeData META = new TreeData(Metric.Desc.META,"","",(byte) 0) {

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {

        }

        @Override
        public String describe() {
            return INSTANCE;
        }
    };
}
