/*
 * Models a suspected collection leak as a graph node whose identity is the collection name plus
 * the stack trace where the leak was seen, while the contained element type and peak size are kept
 * as changeable info entries. Stack traces are packed before they go into the identifier and are
 * unpacked whenever they are read back, so the leakStackTrace query field and the XML output both
 * see the readable form. The static queryKeys map exposes these values to queries, and META is a
 * template instance built from empty values that contributes no identifying query properties.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.B85Code;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** This class represents a potential collection leak identified by the agent. */
public class CollectionLeakData extends AbstractNodeData implements DistributedNodeData {

	private static final long serialVersionUID = 2243270007425159998L;
    // prefix marking a stack trace that has been squeezed and B85-encoded
    private static final String MAGIC_COOKIE1 = "1|";

    public static final String QUERY_PATH_KEY = "collection_leaks";

	/**
	 * Type tag handed to the superclass when the identity is built and returned by getIdentifier.
	 */
	public static final long identifier = 2256197860720640L;
	
	public static CollectionLeakData META = new CollectionLeakData("","","",0) {
		@Override
		protected void getIdentifyingQueryProperties(Properties p) {}
		@Override
		protected boolean allowInspectionOfNII() {return true;}
	};

	/**
	 * Returned by getTypeSpecificNIIKeys, and these are the same two keys that update writes.
	 */
	private static final NIIKey[] LEAK_NII_KEYS = new NIIKey[] {
		NIIKey.collection_contained_type, NIIKey.collection_max_size
	};

	public static Map<String,QueryField> queryKeys = new HashMap<String,QueryField>();
	static {
		// Each put also assigns one of the final QK fields declared below, so every field is set
		// by the time class initialisation ends.
		queryKeys.put("collection", 
				COLLECTION_QK = new QueryField.IdentifyingQueryField<CollectionLeakData>("collection", 
						NodeIdentifier.COLLECTION_NAME));

		queryKeys.put("leakStackTrace", 
				LOCATION_QK = new QueryField<CollectionLeakData>("leakStackTrace",3) {
					@Override
					public String getValue(CollectionLeakData nodeData, long pathKey) {
						return nodeData.getStackTrace();
					}
				});
		queryKeys.put(QueryField.COLLECTION_CONTAINED_TYPE_KEY, 
				CONTAINED_TYPE_QK = new QueryField<CollectionLeakData>(QueryField.COLLECTION_CONTAINED_TYPE_KEY,2) {
					@Override
					public String getValue(CollectionLeakData nodeData, long pathKey) {
						return nodeData.getContainedType();
					}
				});
		queryKeys.put(QueryField.COLLECTION_MAX_SIZE_KEY, 
				MAX_SIZE_QK = new QueryField<CollectionLeakData>(QueryField.COLLECTION_MAX_SIZE_KEY,2) {
					@Override
					public String getValue(CollectionLeakData nodeData, long pathKey) {
						return nodeData.getMaxSize();
					}
				});
	}
	/**
	 * These are assigned inside the static block above rather than here.
	 */
	public static final QueryField<CollectionLeakData> COLLECTION_QK;
	public static final QueryField<CollectionLeakData> LOCATION_QK;
	public static final QueryField<CollectionLeakData> CONTAINED_TYPE_QK;
	public static final QueryField<CollectionLeakData> MAX_SIZE_QK;

	protected CollectionLeakData(String collectionName, String stacktrace, String elementType, int peakSize, 
			NodeIdentifier nid) {
		// The identity array holds null, then the name, then the packed trace, so two leaks with
		// the same raw trace produce the same identifier.
		super(nid.derive(identifier, new String[] {null,collectionName,packedStackTrace(stacktrace)}));
		update(elementType, peakSize);
	}
	
	public CollectionLeakData(String collectionName, String stacktrace, String elementType, int peakSize) {
		super(identifier, new String[] {null,collectionName,packedStackTrace(stacktrace)});
		update(elementType, peakSize);
	}

	public CollectionLeakData(IWritable.DataIn input) throws IOException {
		super(input);
	}
	
	public CollectionLeakData(IQueryPathElement element) {
		super(element);
	}

    /**
     * The packed form is kept only when it is strictly shorter: a 400-character trace that packs
     * to 150 characters is stored packed, while one whose packed form grows is stored raw. A trace
     * that already carries the prefix passes through untouched, so it is never packed twice.
     */
    private static String packedStackTrace(String stackTrace) {
        if(null != stackTrace && ! stackTrace.startsWith(MAGIC_COOKIE1)) {
            String packed = MAGIC_COOKIE1 + B85Code.encode(StringHelper.squeeze(stackTrace));
            if(packed.length() < stackTrace.length()) stackTrace = packed;
        }
        return stackTrace;
    }

    /**
     * Reverses packedStackTrace. Null and unprefixed strings are returned as they are.
     */
    private static String unpackedStackTrace(String stackTrace) {
        if(null != stackTrace && stackTrace.startsWith(MAGIC_COOKIE1)) {
            String part = stackTrace.substring(MAGIC_COOKIE1.length());
            stackTrace = StringHelper.expand(B85Code.decode(part));
        }
        return stackTrace;
    }

	/**
	 * Overwrites both entries under the unspecified path key, and the size is stored as decimal
	 * text, so 1500 becomes "1500".
	 */
	public void update(String elementType, int peakSize) {
		setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.collection_contained_type, elementType);
		setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.collection_max_size,
		        Integer.toString(peakSize));
	}
	
	/**
	 * These read back with the string form of the same unspecified path key that update writes
	 * under.
	 */
	public String getContainedType() { return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.collection_contained_type); }
	public String getMaxSize() { return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.collection_max_size); }
	
	/**
	 * Only default serialization happens here, so the node's state is whatever the superclass
	 * fields hold.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	@Override public Map<String,QueryField> getQueryKeyMap() { return queryKeys; }
	@Override public String getName() { return getCollectionName() ; }
	public String getCollectionName() { return nodeIdentifier.getValue(NodeIdentifier.COLLECTION_NAME); }
	/**
	 * The stored value may be packed, so it is always expanded before it is returned.
	 */
	public String getStackTrace() { return unpackedStackTrace(nodeIdentifier.getValue(NodeIdentifier.LEAK_STACK_TRACE)); }
	
	@Override 
	public boolean canAddToCompositeApp() { return true; }
	@Override protected NIIKey[] getTypeSpecificNIIKeys() { return LEAK_NII_KEYS; }

	/**
	 * After the superclass output, this adds collection and leakStackTrace elements, leaving out
	 * any that are null. The trace is written in its expanded form.
	 */
	@Override
    public void writeXML(HierarchicalStreamWriter writer) {
        super.writeXML(writer);
		String collectionName = getCollectionName();
		if(null != collectionName) {
			writer.startNode("collection");
			writer.setValue(collectionName);
			writer.endNode();
		}

		String stacktrace = getStackTrace();
		if(null != stacktrace) {
			writer.startNode("leakStackTrace");
			writer.setValue(stacktrace);
			writer.endNode();
		}
	}

	/**
	 * These fixed answers place the node in event, status and server-cache handling. The constants
	 * come from the supertypes.
	 */
	@Override public boolean isEventNode() { return true; }
	
	@Override public long getIdentifier() { return identifier; }
	@Override public String getDistributedSource() { return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE); }
	@Override public int getStatusNodeType() { return WORSTCHILD_STATUS_NODE; }	
	@Override public int getServerCacheRecordType() { return SERVER_CHILD_SUMMARY_RECORD; }
	@Override public boolean isMetaCapable() { return true; }
	
    @Override
    public long getNodeDataType() { return COLLECTION_LEAK_TYPE; }
	@Override public String getQueryPathKey() { return QUERY_PATH_KEY; }
	
	/**
	 * All state is written by the superclass, so no fields specific to this class are added to the
	 * stream.
	 */
	@Override
    public void write(IWritable.DataOut output) throws IOException {
		super.write(output);
	}
}
