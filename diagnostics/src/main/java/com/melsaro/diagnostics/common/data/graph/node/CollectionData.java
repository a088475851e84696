package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * I represent data about a collection at a given point in an application.
 *
 */
public class CollectionData extends AbstractNodeData implements DistributedNodeData {
    public static final String QUERY_PATH_KEY = "collections";
    /**
     * Bit 42 holds the name, and bit 19 the distributed source.
     */
    public static final long identifier = 1L << 42 | 1L << 19;
    /**
     * META uses line number -1, so it has no display line number.
     */
    public static CollectionData META = new CollectionData("", "", "", "", -1) {

        protected void getIdentifyingQueryProperties(Properties p) {
        }

        protected boolean allowInspectionOfNII() {
            return true;
        }
    };
    private static final long serialVersionUID = 3257154151104929255L;
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    public static final QueryField<CollectionData> NAME_QK;
    private final String collection;
    private final String allocatingClass;
    private final String allocatingMethod;
    private final int lineNumber;

    static {
        queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<CollectionData>("name", NodeIdentifier.COLLECTION_NAME));
        // These fields are not passed to the node identifier given to super. Only name, on bit 42,
        // identifies the node.
        queryKeys.put("collection", new QueryField<CollectionData>("collection", 2) {
            
            /**
             * {@inheritDoc}
             */
            public String getValue(CollectionData nodeData, long pathKey) {
                return nodeData.getCollectionName();
            }
        });
        queryKeys.put("allocatingClass", new QueryField<CollectionData>("allocatingClass", 2) {
            
            /**
             * {@inheritDoc}
             */
            public String getValue(CollectionData nodeData, long pathKey) {
                return nodeData.getAllocatingClassName();
            }
        });
        queryKeys.put("allocatingMethod", new QueryField<CollectionData>("allocatingMethod", 2) {
            
            /**
             * {@inheritDoc}
             */
            public String getValue(CollectionData nodeData, long pathKey) {
                return nodeData.getAllocatingMethodName();
            }
        });
        queryKeys.put("lineNumber", new QueryField<CollectionData>("lineNumber", 2) {
            
            /**
             * {@inheritDoc}
             */
            public String getValue(CollectionData nodeData, long pathKey) {
                return nodeData.getDisplayLineNumber();
            }
        });
        queryKeys.put("allocatingMethodDiscriminator", new QueryField<CollectionData>("allocatingMethodDiscriminator", 2) {
            
            /**
             * {@inheritDoc}
             */
            public String getValue(CollectionData nodeData, long pathKey) {
                return nodeData.getAllocatingMethodWithDiscriminatorName();
            }
        });
    }

    /**
     * @param nid The node identifier.
     * @param name The name of the class allocating the collection.
     * @param collection The name of the collection class.
     * @param allocatingClass The name of the class allocating the collection, can be the same as name.
     * @param allocatingMethod The method allocating the collection.
     * @param lineNumber The line number the collection is allocated at.
     * @pre nid != null
     * @pre name != null
     */
    protected CollectionData(String name, String collection, String allocatingClass, String allocatingMethod, int lineNumber, NodeIdentifier nid) {
        // Only the name goes into the identifier; collection, allocating class, method and line
        // number are kept as plain fields.
        super(nid.derive(identifier, new String[]{null, name}));
        this.collection = collection;
        this.allocatingClass = allocatingClass;
        this.allocatingMethod = allocatingMethod;
        this.lineNumber = lineNumber;
    }

    /**
     * @param name The name of the class allocating the collection.
     * @param collection The collection class.
     * @param allocatingClass The class allocating the collection, can be the same as name.
     * @param allocatingMethod The method allocating the collection.
     * @param lineNumber The line number the collection is allocated at.
     * @pre name != null
     */
    public CollectionData(String name, String collection, String allocatingClass, String allocatingMethod, int lineNumber) {
        super(identifier, new String[]{null, name});
        this.collection = collection;
        this.allocatingClass = allocatingClass;
        this.allocatingMethod = allocatingMethod;
        this.lineNumber = lineNumber;
    }

    /**
     * {@inheritDoc}
     */
    public CollectionData(IWritable.DataIn input) throws IOException {
        // These reads must follow super's fields in the same order write() emits them: collection,
        // allocatingClass, allocatingMethod, lineNumber.
        super(input);
        this.collection = input.readAnyString();
        this.allocatingClass = input.readAnyString();
        this.allocatingMethod = input.readAnyString();
        this.lineNumber = input.readInt();
    }

    /**
     * Instances built from a query path element carry no allocation details: strings are null and
     * the line number is -1.
     */
    public CollectionData(IQueryPathElement element) {
        super(element);
        this.collection = null;
        this.allocatingClass = null;
        this.allocatingMethod = null;
        this.lineNumber = -1;
    }

    /**
     * I am the method invoked by the system for custom serialization.
     *
     * @param out The stream to write to.
     * @throws IOException Passed through.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    /**
     *
     * @return The name of the collection data (fully qualified).
     */
    public String getName() {
        return this.nodeIdentifier.getValue(NodeIdentifier.COLLECTION_NAME);
    }

    private String getCollectionName() {
        return collection;
    }

    private String getAllocatingClassName() {
        return allocatingClass;
    }

    private String getAllocatingMethodName() {
        return allocatingMethod;
    }

    private String getAllocatingMethodWithDiscriminatorName() {
        String discriminator;
        // Only positive line numbers are used. For method "run" at line 42 the result is "run@42".
        // A line of 0 or below uses the method offset instead.
        if(lineNumber > 0) {
            discriminator = "@" + lineNumber;
        } else {
            // without a line number, the method offset distinguishes allocation sites
            String methodOffset = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.method_offset);
            // If the info lookup yields null, string concatenation produces "run@null".
            discriminator = "@" + methodOffset;
        }
        return allocatingMethod + discriminator;
    }

    private int getLineNumber() {
        return lineNumber;
    }

    private String getDisplayLineNumber() {
        // Zero is shown as "0", but negative values give null, so the lineNumber query value is
        // absent. The discriminator above treats 0 differently.
        if(lineNumber >= 0) {
            return Integer.toString(lineNumber);
        }
        return null;
    }

    /**
     * I return true.  I can be added to a composite out of the box.
     *
     * @return true (see the method)
     */
    public boolean canAddToCompositeApp() {
        return true;
    }

    /**
     * @param writer The XML stream writer.
     * @pre writer != null
     */
    public void writeXML(HierarchicalStreamWriter writer) {
        // A null name is skipped and the other fields are never written to XML.
        if (null != getName()) {
            writer.startNode("name");
            writer.setValue(getName());
            writer.endNode();
        }
    }

    public boolean isEventNode() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public long getIdentifier() {
        return identifier;
    }

    public String getDistributedSource() {
        return this.nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }

    /**
     * @return the status node type for events
     */
    public int getStatusNodeType() {
        return WORSTCHILD_STATUS_NODE;
    }

    /**
     * @return the server cache record type for events
     */
    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMetaCapable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public long getNodeDataType() {
        // Node data type flag is bit 43.
        return COLLECTION_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    /**
     * The write order must mirror the DataIn constructor. Adding a field means changing both
     * together.
     */
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeAnyString(collection, "collectionName");
        output.writeAnyString(allocatingClass, "allocatingClass");
        output.writeAnyString(allocatingMethod, "allocatingMethod");
        output.writeInt(lineNumber, "lineNumber");
    }
}
