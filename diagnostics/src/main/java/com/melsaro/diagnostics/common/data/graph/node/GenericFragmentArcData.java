package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <b><code>GenericFragmentArcData</code></b> contains a generic arc from a
 * fragment to a target, inbound or outbound.
 */
public class GenericFragmentArcData extends AbstractNodeArcData {
	private static final long serialVersionUID = -352149378029004795L;

	/**
	 * This is the queryPathElement<br>
	 * <code>&lt;server&gt; &lt;metric&gt; &lt;FragmentArcData&gt;
	 * &#40;&lt;QueryString&gt;&#41;</code><br>
	 * It adds the direction query field to the inherited AbstractNodeArcData's
	 * query strings.
	 * See {@link QueryField}s{@link AbstractNodeArcData#queryKeys queryKeys}.
	 */
	public static final String QUERY_PATH_KEY = "fragmentarc";
	
	protected static final long identifier = 562952504082432L;

    /**
     * @see GenericFragmentArcData#queryKeys
     */
	public static final QueryField<GenericFragmentArcData> DIRECTION_QK;
	
    /**
     * Query fields by key used in query path element strings.
     */
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    
    static {
    	// The inherited keys are copied first, so a "direction" key added afterwards would replace
    	// any inherited entry of that name.
    	queryKeys.putAll(AbstractNodeArcData.queryKeys);
        queryKeys.put("direction", DIRECTION_QK = new QueryField<GenericFragmentArcData>("direction", 2) {
			public String getValue(GenericFragmentArcData  imfaData, long administrativeKey) {
				return imfaData.getDirectionString();
			}
		});
    }
    
	/**
	 * This template uses the fragment META as its endpoint and direction 1, so its direction
	 * string is "inbound".
	 */
	public static final GenericFragmentArcData META = new GenericFragmentArcData(FragmentData.META, "", "", "", (byte) 1) {
		@Override
		protected void getIdentifyingQueryProperties(Properties props) {
		}
		@Override
		protected boolean allowInspectionOfNII() {
			return true;
		}
	};

	/**
	 * @param endpoint
	 *            source endpoint
	 * @param targetName
	 * @param targetType
	 * @param direction
	 *            0 for outbound, otherwise inbound
	 */
	protected GenericFragmentArcData(FragmentData endpoint, String targetName, String targetType,
			byte direction) {
		// An outbound direction (0) is stored as null. getDirectionString maps the absent value
		// back to "outbound", so only inbound arcs carry a direction value in their identity.
		super(endpoint, identifier, new String[] {null, targetName, targetType, endpoint.getLocalKey(), direction == 0 ? null : "inbound" });
	}

	/**
	 * @param source
	 *            source endpoint
	 * @param endpointLocalKey
	 *            local key of the endpoint
	 * @param direction
	 *            0 for outbound, otherwise inbound
	 */
	public GenericFragmentArcData(FragmentData source, String endpointLocalKey, String targetName, String targetType,
			byte direction) {
		// The endpoint local key is supplied by the caller here instead of being taken from
		// source, so the arc identity can name a different endpoint than its source.
		super(source, identifier, new String[] {null, targetName, targetType, endpointLocalKey, direction == 0 ? null : "inbound" });
	}
	
	/** query/deserialization */
	public GenericFragmentArcData(IQueryPathElement queryPathElement) {
		super(queryPathElement);
	}
    
	public GenericFragmentArcData(IWritable.DataIn in) throws IOException {
    	super(in);
    }
    
    /**
     * Not supported for generic fragment arcs.
     */
    @Override
    public INodeData discoveredEndpointKey() {
		throw new UnsupportedClassVersionError("Which fragment arc?");
    }
	
    @Override
    public final String getQueryPathKey() {
    	return QUERY_PATH_KEY;
    }
    
    @Override
	public long getIdentifier() {
		return identifier;
	}
    
    @Override
	public Map<String, QueryField> getQueryKeyMap() {
    	return queryKeys;
    }

	@Override
	public void writeXML(HierarchicalStreamWriter writer) {
		super.writeXML(writer);
		
		// The name element is written only when a name exists, while direction is always written,
		// because it defaults to "outbound".
		if (null != getName()) {
			writer.startNode("fragmentArcName");
			writer.setValue(getName());
			writer.endNode();
		}

		writer.startNode("direction");
		writer.setValue(getDirectionString());
		writer.endNode();
	}

	public String getDirectionString() {
		String dir = getNodeIdentifier().getValue(NodeIdentifier.FRAGMENT_ARC_DIRECTION);
		// A missing direction value means outbound, matching how the constructors encode direction
		// 0.
		if (null == dir) {
			dir = "outbound";
		}
		return dir;
	}
	
	/**
	 * Implements {@link INodeArcData#getDirection()}.
	 * 
	 * @return 0 (outbound) by default
	 *         or 1 (inbound)
	 */
	@Override
	public final byte getDirection() {
		// Any stored value other than "outbound" maps to 1, not just "inbound".
		return getDirectionString().equals("outbound") ? (byte) 0 : (byte) 1;
	}

	@Override
	public long getNodeDataType() {
	    return FRAGMENT_ARC_TYPE;
	}

	@Override
    public int getServerCacheRecordType() {
    	return SERVER_CHILD_SUMMARY_RECORD;
    }
	
	@Override
	public boolean canAddToCompositeApp() {
		return true;
	}

	/**
	 * All generic fragment calls have latency nodes
	 */
	@Override
	public boolean shouldHaveLatencyNode() {
		return true;
	}
	
	public String getSRTarget(ProbeData probeData) {
		throw new UnsupportedClassVersionError("Which fragment arc?");
	}
}
