/*
 * Describes one fragment node in the diagnostics graph. Its identity is the node identifier's five
 * slots (fragment name, arguments, identifying type name, an empty slot, application name), while
 * the uri and the identifying MethodData are kept beside it. The fragment type is resolved once
 * per instance, cached in cachedType, and also stored as the fragment_type info so that info-based
 * queries can see it. The static queryKeys map turns query-path strings into QueryField readers
 * over these values. The DataOut writer and the DataIn constructor must keep the same order:
 * superclass state, then the uri, then the method data.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.PatternReplacement;
import com.melsaro.diagnostics.common.util.json.JsonUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Fragment node that is also distributed node data. Its display name and its pseudo flag come from
 * cachedType, and its query values come from the identifier slots, the info entries and
 * idMethodData.
 */
public class FragmentData extends AbstractNodeData implements DistributedNodeData {
	static final long serialVersionUID = -6876142474175982715L;
	
	/**
	 * Added in front of the display name only for ROOT_RENAME_FRAGMENT fragments that have no uri.
	 */
	private static final String ROOT_RENAME_PREFIX = "Background - ";

	/**
	 * This is the queryPathElement<br>
	 * <code>&lt;server&gt; &lt;metric&gt; &lt;FragmentData&gt;
	 * &#40;&lt;QueryString&gt;&#41;</code><br>
	 * FragmentData's query strings are:
	 * <ul>
	 * <li>name</li>
	 * <li>arguments</li>
	 * <li>type</li>
	 * <li>applicationName</li>
	 * <li>root_method</li>
	 * <li>package_name</li>
	 * <li>method_name</li>
	 * <li>method_signature</li>
	 * <li>uri</li>
	 * <li>biz_txn_ids</li>
	 * <li>{@link QueryField#J2EE_APP_CMDB_ID_KEY}</li>
	 * </ul>
	 * See {@link QueryField}s{@link #queryKeys queryKeys}.
	 */
	public static final String QUERY_PATH_KEY = "fragment";

	/**
	 * used for {@link #uri} when this is unknown
	 */
	public static final String UNKNOWN_URI = "-unknown-";

	/**
	 * Not part of the identifier, so two fragments that differ only here share an identity. It is
	 * null for instances built from a query path, and every getter that uses it then returns null.
	 */
	protected final MethodData idMethodData;
	/**
	 * A null uri is meaningful. When no type is given, it makes the fragment default to
	 * PSEUDO_FRAGMENT instead of HTTP, and it switches display naming to the method-based
	 * branches.
	 */
	private final String uri;
    /**
     * Resolved in every constructor and then read without touching the info map again, by
     * getFragmentTypeCache, isPseudoFragment and getDefaultDisplayName.
     */
    private final TechnologyTypes cachedType;
    
    /**
     * Passed to the superclass, or to NodeIdentifier.derive, as the identifier kind, and returned
     * by getIdentifier.
     */
    public static final long identifier = 1074462976L;

    /**
     * This map is static and mutable and is shared by every FragmentData. The identifying fields
     * use the same keys that the getters read from the node identifier, e.g. FRAGMENT_NAME for the name.
     */
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    /**
     * Each field is assigned inside the static block at the same moment it is put into queryKeys,
     * so callers can reach a QueryField directly without a map lookup.
     */
    public static final QueryField<FragmentData> NAME_QK;
    public static final QueryField<FragmentData> ARGUMENTS_QK;
    public static final QueryField<FragmentData> TYPE_QK;
    public static final QueryField<FragmentData> URI_QK;
    public static final QueryField<FragmentData> APPLICATION_NAME_QK;
    public static final QueryField<FragmentData> BIZTXN_ID_LIST_QK;
    public static final QueryField<FragmentData> J2EE_APP_CMDB_ID_QK;
    
    static {
    	// Identifying fields read the named node identifier slot, such as FRAGMENT_NAME, instead
    	// of computing a value.
    	queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<FragmentData>("name", NodeIdentifier.FRAGMENT_NAME));
        queryKeys.put("arguments", ARGUMENTS_QK = new QueryField.IdentifyingQueryField<FragmentData>("arguments",NodeIdentifier.FRAGMENT_ARGS));
        queryKeys.put("type", TYPE_QK = new QueryField.IdentifyingQueryField<FragmentData>("type",NodeIdentifier.TYPE));
        queryKeys.put("applicationName", APPLICATION_NAME_QK = new QueryField.IdentifyingQueryField<FragmentData>("applicationName", NodeIdentifier.APPLICATION_NAME));
        
        // The method-based fields below return null when idMethodData is null; root_method,
        // package_name and method_signature also return null when the class name is null or empty.
        queryKeys.put("root_method", new QueryField<FragmentData>("root_method", 2) {
			public String getValue(FragmentData fragmentData,
					long administrativeKey) {
				return fragmentData.getRootMethod();
			}
		});
        queryKeys.put("package_name", new QueryField<FragmentData>("package_name", 2) {
			public String getValue(FragmentData fragmentData,
					long administrativeKey) {
				return fragmentData.getPackageName();
			}
		});
        queryKeys.put("method_signature", new QueryField<FragmentData>("method_signature", 2) {
			public String getValue(FragmentData fragmentData,
					long administrativeKey) {
				return fragmentData.getRootMethodSignature();
			}
		});
    	queryKeys.put("method_name", new QueryField<FragmentData>("method_name", 2) {
			public String getValue(FragmentData fragmentData,
					long administrativeKey) {
				return fragmentData.getRootMethodName();
			}
		});
        queryKeys.put("uri", URI_QK = new QueryField<FragmentData>("uri", 2) {
			public String getValue(FragmentData fragmentData,
					long administrativeKey) {
				return fragmentData.getUri();
			}
		});
    	// Reads the info stored under the caller's administrative key, so the same fragment can
    	// answer differently for different keys.
    	queryKeys.put("biz_txn_ids", BIZTXN_ID_LIST_QK = new QueryField<FragmentData>("biz_txn_ids", 2) {
			public String getValue(FragmentData fragmentData, long administrativeKey) {
				return fragmentData.getInfo(administrativeKey, NIIKey.biz_txn_ids);
			}
		});
    	queryKeys.put(QueryField.J2EE_APP_CMDB_ID_KEY, J2EE_APP_CMDB_ID_QK = new QueryField<FragmentData>(QueryField.J2EE_APP_CMDB_ID_KEY, 2) {
			public String getValue(FragmentData fragmentData, long administrativeKey) {
				return fragmentData.getInfo(administrativeKey, NIIKey.cmdb_id_j2eeapplication);
			}
		});
    }
    
	/**
	 * Prototype instance that uses SCHEMA_FRAGMENT for both types and empty strings elsewhere. It
	 * is declared after the static block, so queryKeys is already filled when it is built. It
	 * reports no identifying query properties, allows NII inspection, and lists wsalias in
	 * addition to the class's own type-specific keys.
	 */
	public static final FragmentData META = new FragmentData("", "", "", TechnologyTypes.SCHEMA_FRAGMENT, TechnologyTypes.SCHEMA_FRAGMENT, "", MethodData.META) {
		@Override
		protected void getIdentifyingQueryProperties(Properties props) {
		}
		public String describe() {
			return "fragment" + " (" + this.getFragmentType() + ")";
		}
		@Override
		protected boolean allowInspectionOfNII() {
			return true;
		}
		@Override
		protected NIIKey[] getTypeSpecificNIIKeys() {
			return new NIIKey[] {
					NIIKey.wsalias,
					NIIKey.biz_txn_ids,
					NIIKey.cmdb_id_j2eeapplication};
		}		
	};


	/**
	 * A null or empty name returns early without touching the info. Otherwise a one-entry map with
	 * the key "j2eeapplication:name" is stored under app_server_topology at administrative key 0.
	 */
	public void setApplicationNameNII(String applicationName) {
		if (applicationName == null || applicationName.equals("")) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("j2eeapplication:name", applicationName);
		setInfoMap(0, NIIKey.app_server_topology, map);
	}

    /**
     * Passes null as the identifying type, so the identifier's type slot stays null and the given
     * type is used only for the fragment_type info and cachedType.
     */
    public FragmentData(String fragmentName, String uri, String args, TechnologyTypes nonIdentifyingType, String applicationName, MethodData methodData) {
    	this(fragmentName, uri, args, null, nonIdentifyingType, applicationName, methodData);
    }
    
    public FragmentData(String fragmentName, String uri, String args, 
    					TechnologyTypes identifyingType, TechnologyTypes nonIdentifyingType, String applicationName, MethodData methodData) {
    	this(false, fragmentName, uri, args, identifyingType, nonIdentifyingType, applicationName, methodData);
	}
    
    /**
     * With isTemporary true, the fragment_type info is not written; the caller must call
     * initTemporary later if that info is needed.
     */
    public FragmentData(boolean isTemporary, String fragmentName, String uri, String args, 
			TechnologyTypes identifyingType, TechnologyTypes nonIdentifyingType, String applicationName, MethodData methodData) {
    	// Slot order must match getIdentificationFields; the type is stored by its name, or as
    	// null.
    	super(identifier, new String[] {fragmentName, args, null == identifyingType ? null : identifyingType.name, null, applicationName});
    	this.uri = uri;
		this.idMethodData = methodData;
        
		// Precedence: identifying type, then non-identifying type, then a default from the uri.
		TechnologyTypes type = null;
		if(null != identifyingType) {
			type = identifyingType;
		}
		else if(null != nonIdentifyingType) {
			type = nonIdentifyingType;
		}
		// Example: both types null and uri "/cart" gives HTTP; both types null and uri null gives
		// PSEUDO_FRAGMENT.
		if(null == type)
			type = null == uri ? TechnologyTypes.PSEUDO_FRAGMENT : TechnologyTypes.HTTP;
		cachedType = type;
		if (!isTemporary) {
			initTemporary();
		}
    }
    
    /**
     * Stores the cached fragment type as the fragment_type info.
     */
    public void initTemporary() {
    	// Stores the name of cachedType under the unspecified path key, so getFragmentType and
    	// determineNIIFragmentType later find it.
    	setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.fragment_type.toString(), cachedType.name);
    }
    
	/**
	 * Derives a new identifier from an existing one. It takes no non-identifying type and always
	 * writes the fragment_type info, since it has no temporary mode.
	 */
	protected FragmentData(String fragmentName, String uri, String args, 
							TechnologyTypes identifyingType, String applicationName, MethodData methodData, NodeIdentifier nid) {
		// Uses the same five-slot layout as the public constructors.
		super(nid.derive(identifier, new String[] {fragmentName, args, null == identifyingType ? null : identifyingType.name, null, applicationName}));
		this.uri = uri;
		this.idMethodData = methodData;
		TechnologyTypes type = identifyingType;
		if(null == type) {
			type = null == uri ? TechnologyTypes.PSEUDO_FRAGMENT : TechnologyTypes.HTTP;
		}
        cachedType = type;
        setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.fragment_type.toString(), type.name);
	}
    
    /**
     * Reads in exactly the order write emits: superclass data, then the uri, then the method data.
     */
    public FragmentData(IWritable.DataIn in) throws IOException {
    	super(in);
    	this.uri = in.readAnyString();
    	this.idMethodData = (MethodData)WritableReader.read(in,null);
    	
    	// cachedType is not part of the stream, so it is rebuilt from the info. This must run
    	// after the uri is read, because the fallback type depends on whether the uri is null.
    	String fragmentType = determineNIIFragmentType();
    	this.cachedType = TechnologyTypes.getFragmentType(fragmentType);
    	
    	// The fragment name in the identifier is rewritten only when the stream asks for
    	// modifications and supplies a replacement pattern.
    	if (in.applyModifications()) {
    		PatternReplacement fragmentNameReplacement = in.getFragmentNameReplacement();
    		
    		if (fragmentNameReplacement != null) {
    			String fragmentName = nodeIdentifier.getValue(NodeIdentifier.FRAGMENT_NAME);
    			fragmentName = fragmentNameReplacement.replace(fragmentName);
    			nodeIdentifier.setValue(NodeIdentifier.FRAGMENT_NAME, fragmentName);
    		}
    	}
    }

    /** query/deserialization */
    public FragmentData(IQueryPathElement queryPath) {
    	// No uri or method data exists here, so when neither the info nor the identifier names a
    	// type, the fallback is PSEUDO_FRAGMENT.
    	super(queryPath);
    	this.idMethodData = null;
    	this.uri = null;
    	String fragmentType = determineNIIFragmentType();
    	this.cachedType = TechnologyTypes.getFragmentType(fragmentType);
    }
    
	/**
	 * Any change to the field order here must be mirrored in the DataIn constructor.
	 */
	@Override
	public void write(IWritable.DataOut out) throws IOException {
		super.write(out);
		out.writeAnyString(this.uri,"uri");
		WritableReader.write(out,this.idMethodData,"idMethodData");
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Resolves the type in this order: the existing fragment_type info, then the identifier's TYPE
	 * slot, then HTTP or PSEUDO_FRAGMENT depending on the uri. A derived value is written back to
	 * the info, so the next call returns it directly.
	 */
	private String determineNIIFragmentType() {
		String fragmentType = this.getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.fragment_type.toString());
		
		if (null == fragmentType) {
			String type = nodeIdentifier.getValue(NodeIdentifier.TYPE);
			if (null != type) {
				fragmentType = type;
			}
			// An empty type string counts as missing, just like null.
			if (null == fragmentType || fragmentType.length() ==0) {
				fragmentType = (null == uri) ? TechnologyTypes.PSEUDO_FRAGMENT.name : TechnologyTypes.HTTP.name;
			}
			
			setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.fragment_type.toString(), fragmentType);
		}
		return fragmentType;
	}

	public String getName() {
		return getFragmentName();
	}
	
	public MethodData getIdentifyingMethodData() {
		return idMethodData;
	}
	
	/**
	 * When the helper returns null (no uri, no method data, and a type other than root-rename or
	 * JMS), the plain fragment name is used.
	 */
	@Override
	public String getDefaultDisplayName() {
		String ret = getDefaultDisplayName(uri, 
											idMethodData,
											cachedType.type,
											getName());
		// fall back to the fragment name
		if(null == ret)
			ret = getName();
		return ret;
	}
	
    /**
     * Branches in order: uri present, then root-rename type, then JMS, then method data. Example:
     * uri "/orders" with method name "doGet" gives "doGet /orders"; a root-rename fragment named
     * "job" with no method data gives "Background - job".
     */
    private static String getDefaultDisplayName(String uri, MethodData idMethodData, byte fragmentType, String baseFragmentName) {
		if(null != uri) {
			if(null != idMethodData && null != idMethodData.getMethodName()) {
				return idMethodData.getMethodName() + " " + uri;
			}
    		return uri;
		}
		if(TechnologyTypes.ROOT_RENAME_FRAGMENT.type == fragmentType) {
			if(null == idMethodData)
				return ROOT_RENAME_PREFIX + baseFragmentName;
			return ROOT_RENAME_PREFIX + getIdentifyingName(uri, idMethodData, fragmentType, baseFragmentName);
		}
		if(TechnologyTypes.JMS.type == fragmentType) {
			return getIdentifyingName(uri, idMethodData, fragmentType, baseFragmentName);
		}
		if(null != idMethodData)
			return idMethodData.getActualClassAndMethodName(true);
		return null;
    }
    
	/**
	 * With a uri, the result is "Class.signature uri", skipping any null part. Without one, type 3
	 * uses the argument and type 14 uses the base name, else the first sublayer of the layer, else
	 * "??". Example: no uri, type 3, argument "q1" gives "q1".
	 */
	public static String getIdentifyingName(final String uri, final String className, final String methodSignature, final String layer, final String argument, final byte fragmentType, final String baseFragmentName) {
		StringBuilder identifyingName = new StringBuilder();

		if (null != uri) {
   		 if(null != className)
			 identifyingName.append(className).append(".");
   		 if(null != methodSignature)
			 identifyingName.append(methodSignature).append(" ");
   		 identifyingName.append(uri);
		}
		else {
			switch (fragmentType) {
			case 3:
				if (null != argument) {
					identifyingName.append(argument);
				}
				break;
			case 14:
				if(null != baseFragmentName) {
					identifyingName.append(baseFragmentName);
				}
				else if(null == layer) {
					identifyingName.append("??");
				}
				else {
					identifyingName.append(LayerData.getFirstSubLayer(layer));
				}
				break;
			}
			// Reached for other types, and for type 3 with a null argument. The result is
			// "Class.signature", or an empty string if both are null.
			if(identifyingName.length() == 0) {
				if(null != className)
					identifyingName.append(className).append(".");
				if(null != methodSignature)
					identifyingName.append(methodSignature);
			}
		}
		return identifyingName.toString();
	}
	/**
	 * Unpacks MethodData for the public overload; the layer name is null when the method has no
	 * layer data.
	 */
	private static String getIdentifyingName(String uri, MethodData idMethodData, byte fragmentType, String baseFragmentName) {
		if (idMethodData != null) {
			String layerName = idMethodData.getLayerData() == null ? null : idMethodData.getLayerData().getLayerName();
			return getIdentifyingName(uri, idMethodData.getClassName(), idMethodData.getMethodSignature(), layerName, idMethodData.getArgument(), fragmentType, baseFragmentName);
		}
		else{
			return getIdentifyingName(uri, null, null, null, null, fragmentType, baseFragmentName);
		}
	}

	@Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }
    
    /**
     * Returns the identifier slot directly, so names changed by the read-time replacement are
     * visible here.
     */
    public String getFragmentName() {
    	return nodeIdentifier.getValue(NodeIdentifier.FRAGMENT_NAME);
    }

    public String getApplicationName() {
    	return nodeIdentifier.getValue(NodeIdentifier.APPLICATION_NAME);
    }

    
    public String getFragmentArgs() {
    	return nodeIdentifier.getValue(NodeIdentifier.FRAGMENT_ARGS);
    }

    /**
     * Search in the data structure only for the type.
     */
    public String getIdentifyingType() {
        // Null for fragments built with the six-argument constructor, because that constructor
        // leaves this slot empty.
        return nodeIdentifier.getValue(NodeIdentifier.TYPE);
    }
    
    public TechnologyTypes getIdentifyingTechType() {
    	String type = getIdentifyingType();
    	// A null slot gives null instead of a looked-up type.
    	return type == null ? null : TechnologyTypes.getFragmentType(type);
    }
    
    public String getFragmentType()
    {
    	// Reads the info value on each call, whereas getFragmentTypeCache returns the value fixed
    	// at construction.
    	return this.getValueForKey(NIIKey.fragment_type.globalKey);
    }
    
    /**
     * Uses the cached value, not calling getFragmentType()
     */
	public byte getFragmentTypeCache() {
		return cachedType.type;
	}
    
    public boolean isPseudoFragment() {
    	// Type codes 1, 3, 13 and 14 count as pseudo; every other code returns false. The result
    	// is also exported as the JSON "pseudo" flag.
    	switch (cachedType.type) {
        	case 1:
        	case 3:
        	case 13:
        	case 14:
        		return true;
    	}
    	return false;
    }
    
    public String getUri() {
    	return uri;
    }

    /**
     * Requires a non-empty class name as well as method data; otherwise the result is null.
     */
    private String getRootMethod() {
    	if (idMethodData != null) {
    	    final String className = idMethodData.getClassName();
            if (className != null && className.length() > 0) {
                return idMethodData.getActualClassAndMethodName(false);
            }
        }
    	return null;
    }

    private String getPackageName() {
        if (idMethodData != null) {
            String className = idMethodData.getClassName();
            if (className != null && className.length() > 0) {
                String packageName = idMethodData.getPackageName();
                return packageName;
            }
        }
        return null;
    }

    private String getRootMethodSignature() {
        if (idMethodData != null) {
            String className = idMethodData.getClassName();
            if (className != null && className.length() > 0) {
                return idMethodData.getMethodSignature();
            }
        }
        return null;
    }

    /**
     * Unlike the getters above, this one does not check the class name; it only needs idMethodData
     * to be non-null.
     */
    public String getRootMethodName() {
        if (idMethodData != null) {
            return idMethodData.getMethodName();
        }
        return null;
    }

	public String getClassName() {
	    if (idMethodData != null) {
			return idMethodData.getClassName();
	    }
	    return null;
	}

	@Override
	public void writeXML(HierarchicalStreamWriter writer) {
		if (null != getName()) {
			writer.startNode("fragmentName");
			writer.setValue(getName());
			writer.endNode();
		}

		String type = nodeIdentifier.getValue(NodeIdentifier.TYPE);
		if (null != type) {
			writer.startNode("type");
			writer.setValue(type);
			writer.endNode();
		}

		String args = nodeIdentifier.getValue(NodeIdentifier.FRAGMENT_ARGS);
		if (null != args) {
			writer.startNode("args");
			writer.setValue(args);
			writer.endNode();
		}
		
		writer.startNode("localKey");
		writer.setValue(getLocalKey());
		writer.endNode();
	}

	@Override
	public boolean isEventNode() {
		return true;
	}

	@Override
	public boolean canAddToCompositeApp() {
		return true;
	}

	/**
	 * Returns the part of the name before the first occurrence of the display name. Example: name
	 * "com.A.run /x" with display name "/x" gives "com.A.run ". When the match is at index 0 or
	 * absent, the result is an empty string. The name must be non-null.
	 */
	public String getClassAndMethodName() {
		String displayName = getDisplayName();
		String name = getName();
		String classAndMethodName = "";
		int index = name.indexOf(displayName);

		if (index > 0) {
			classAndMethodName = name.substring(0, index);
		}
		return classAndMethodName;
	}

	/**
	 * Both types are null and the uri is non-null, so cachedType resolves to HTTP.
	 */
	public static FragmentData createUTData() {
		return new FragmentData("ut_fragment",
								"ut_URI",
								"ut_args",
								null, 
								null,
								"ut_application",
								MethodData.createUTData());
	}

	/**
	 * Same slot order as the constructors' identifier array; the fourth slot is always null.
	 */
	protected String[] getIdentificationFields() {
		return new String [] {
				getFragmentName(),
				getFragmentArgs(),
				getIdentifyingType(),
				null,
				getApplicationName()};
	}
	
	@Override
	public long getIdentifier() {
		return identifier;
	}

	public String getDistributedSource() {
		return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
	}
	
    @Override
    protected NIIKey[] getTypeSpecificNIIKeys() {
    	// Unlike META's list, this one does not include wsalias.
    	return new NIIKey[] {
    			NIIKey.biz_txn_ids,
    			NIIKey.cmdb_id_j2eeapplication
    	};
    }
	
	@Override
	public String getQueryPathKey() {
		return QUERY_PATH_KEY;
	}
	
	@Override
	public long getNodeDataType() {
		return REGULAR_FRAGMENT_TYPE;
	}
	
	@Override
	public int getStatusNodeType() {
		return WORSTCHILD_STATUS_NODE;
	}
	
	@Override
	public int getServerCacheRecordType() {
		return SERVER_CHILD_SUMMARY_RECORD;
	}

	@Override
	public boolean isMetaCapable() {
		return true;
	}

	/**
	 * All fragments have latency nodes.
	 */
	@Override
	public boolean shouldHaveLatencyNode() {
		return true;
	}
	
	/**
	 * Latency threshold from the node info, 0 if none is set. Does not cache
	 */
	public double getThreshold() {
		// Returns 0.0 when no "latency_threshold" info is set. A stored value is expected to be a
		// Double, because it is cast to one.
		double t = 0.0;
		Double d = (Double)this.getInfoValue(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, "latency_threshold");
		if (null != d) {
			t = d.doubleValue();
		}
		return t;
	}

	@Override
	public void writeJson(Writer out, JsonSerialization.Context context) throws IOException {
		// The pseudo pair is appended after the superclass output, separated by a comma.
		super.writeJson(out, context);
		out.write(",");
		out.write(JsonUtil.getJsonNameValuePair("pseudo", isPseudoFragment()));
	}
}
