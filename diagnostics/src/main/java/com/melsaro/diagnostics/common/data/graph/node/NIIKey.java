package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Each constant takes (addToAllKeySets, onlyGlobal, hidden, editable, extraPrivileges), with an
 * optional sixth flag that interns the key's values. Constructing a constant registers its name
 * for lookup by get(), so renaming a constant changes the stored key string it answers to.
 */
public enum NIIKey{

	custom(false,false,true,true,0),
	address(false,false,false,false,0),
	group_name(true,false,false,true,0),
	last_modified(false,true,true,false,0),
	revision(false,true,true,false,0),
	fragment_type(false,true,false,false,0),
	/**
	 * Falls back to the web service name when no alias is stored, but only for WebServiceData;
	 * other data gets null.
	 */
	wsalias(false,true,false,true,SessionData.CHANGE_PRIV) {
		public String getUnsetValue(INodeData data,String pathKey) {
			String ret = null;
			if (data instanceof WebServiceData) {
				ret = ((WebServiceData)data).getWebServiceName();
			}
			return ret;
		}
	},
    targetDisplay(false, true, false,false,0),
	alias(true,true,false,true,0),
    /**
     * Falls back to the probe name, but only for ProbeData.
     */
    app_server_instance(false,true,false,true,0) { // null means the probe name
        public String getUnsetValue(INodeData data,String pathKey) {
            String ret = null;
            if (data instanceof ProbeData) {
                ret = ((ProbeData)data).getName();
            }
            return ret;
        }
    },
    displayName(true,true,true,false,0) { // null means use default behavior of data object
        public String getUnsetValue(INodeData data,String pathKey) {
        	return data.getDisplayName();
        }
    },
    defaultDisplayName(true,true,false,false,0) { // null means use the data object's default display name
        public String getUnsetValue(INodeData data, String pathKey) {
            if (data instanceof AbstractNodeData) {
                return ((AbstractNodeData)data).getDefaultDisplayName();
            }
            else {
                return data.getDisplayName();
            }
        }
    },
    app_path(false,true,false,true,0),
    app_description(false,true,false,true,0),
    app_defaultScreen(false,true,false,true,0),
    app_visibleScreenGroups(false,true,false,true,0),
    app_discovery_policies(false,true,false,true,0),
    monitored_target(false,true,false,false,0),
    /**
     * For AppData the unset value is the app's own UID in list form, for example ",42,", so an app
     * is treated as belonging to itself.
     */
    apps(false,false,false,false,SessionData.SYSTEM_PRIV) {
        public String getUnsetValue(INodeData data,String pathKey) {
            if (data instanceof AppData) {
                // Wrapping in commas matches the format of niiListToDelimitedString, so that a
                // lookup such as ",42," does not also hit ",142,".
                return ","+((AppData)data).getUID()+","; // the bounding commas encloses an empty list string verses a null value.
            }
			return super.getUnsetValue(data, pathKey);
        }
    },
    apps_permission_view(false,false,false,true,0),
    apps_permission_change(false,false,false,true,0),
    apps_permission_edit_screens(false,false,false,true,0),
    last_discovery(false,true,true,false,SessionData.SYSTEM_PRIV),
	app_server_name(false,true,false,false,0),
    os_platform(false,true,false, false,0),
    cmdb_id(false, true, true,false,0),
    cmdb_id_j2eeapplication(false, true, true,false,0),
    mac(false,true,false,false,0),
    method_offset(false,true,false,false,0),
	contained_element_class(false,true,false,false,0),
    instance_name(false, true, true,false,0),
    app_deleted(false,true,true,true,0),
	why_(false,false,true,false,SessionData.SYSTEM_PRIV),
    data_from_ec(false,true,true,true,0),
	threshold(false,false,true,false,0),
	/**
	 * The only constant built with the sixth argument, so its name is the one entry added to
	 * NIIInternValues.keys.
	 */
	threshold_type(false,false,true,false,0,true),
	sync_(false,false,true,false,SessionData.SYSTEM_PRIV),
    messageProtocol(false,false,true,false,0),
    serviceTargetDisplay(false,true,false,false,0),
    app_server_topology(false, false, false, false, 0),
    biz_txn_name(false,false,true,false,0),
    biz_txn_ids(false,false,true,true,0),
    biz_txn_tag_list(false,false,true,false,0),
    btp_alias(false,true,true,false,0),
    locked(false, true, false, false, 0),
    logical_application(false, true, false, false, 0),
    app_server_ports(false, true, false, false, 0),
    collection_contained_type(false,false,false,false,0),
    collection_max_size(false,false,false,false,0),
    collection_leaks_count(false,false,false,false,0),
    vm_guest(false, true, false, false, 0),
	vcenter_name(false,false,false,false,0),
    mq_channel_type(false, true, false, false, 0),
    application_name(false,true,false,false,0),
    client_group(false,true,false,false,0),
    vendor(false, false, false, false, 0),
    conn_string(false, false, false, false, 0),
    build_info(false, false,false, false,0),
    host_identity(false, true, false, false, 0),
        active_profile(false, true, false, false, 0), // the profile name that is active
        metadata(false, true, false, false, 0),
        belongsto_application(false, true, false, false, 0);
    
	public static final String WHY_VALUE_TOPOLOGICAL="t:";
	public static final String WHY_VALUE_CHILD_ADDED="c:";
	public static final String WHY_VALUE_DIRECT_ADD="d";
	public static final String NII_LATENCY_THRESHOLD = "latency_threshold";
    public static final String MESSAGE_PROTOCOL_SOAP = "SOAP";
    public static final String MESSAGE_PROTOCOL_XML = "XML";
    
	/**
	 * Delegates first so the key is registered and globalKey is set before the intern flag is
	 * recorded.
	 */
	NIIKey(boolean addToAllKeySets, boolean onlyGlobal, boolean hidden,boolean editable, int extraPrivileges,boolean internValue){
		this(addToAllKeySets,onlyGlobal,hidden,editable,extraPrivileges);
        if (internValue)
            NIIInternValues.keys.add(name());
	}
    public final boolean addToAllKeySets,onlyGlobal,hidden,editable;
	NIIKey(boolean addToAllKeySets, boolean onlyGlobal, boolean hidden,boolean editable, int extraPrivileges){
        this.addToAllKeySets = addToAllKeySets;this.onlyGlobal=onlyGlobal;this.hidden=hidden;this.editable=editable;this.extraPrivileges = extraPrivileges;
		// The global key is the query key built for path key 0.
		this.globalKey = getKey(0L);
		// NIIRegistrar is a nested holder so its map is initialised before the enum constants run
		// this constructor; a static field on the enum itself would still be null at this point.
		NIIRegistrar.possibleValues.put(name(),this);
	}
    public final String globalKey;
    public final String getKey(long pathKey){
        return INodeData.Helper.createInfoQueryKey(pathKey,toString());
    }
    /**
     * Takes a full query key, strips the path part and resolves the name. Unknown names map to
     * custom rather than null, so callers never need a null check.
     */
    public static NIIKey get(String name){
        String infoKeyName = INodeData.Helper.getInfoKeyNameFromKey(name);
        NIIKey nk = NIIRegistrar.possibleValues.get(infoKeyName);
        if (nk==null) return custom;
        return nk;
    }
    private static abstract class NIIRegistrar{
        private static final HashMap<String,NIIKey> possibleValues = new HashMap<String,NIIKey>();
    }
    /**
     * Names of keys whose values are interned.
     */
    public static abstract class NIIInternValues{
        /**
         * Filled only by the enum constructors, so it is complete once NIIKey has been loaded.
         */
        public static final HashSet<String> keys = new HashSet<String>(3);
    }
    public static final String MapKeyAttributeDelimiter = "##";
	private int extraPrivileges;

	/**
	 * Value used when the key is not set on the data; overridden by keys with special handling.
	 * @param data
	 * @param pathKey
	 * @return
	 */
	public String getUnsetValue(INodeData data,String pathKey) {
		return null;
	}

	/** 
	 * Access the NII value of this key
	 * @param data the data to access
	 * @param pathKey
	 * @return
	 */
	public String getValue(INodeData data,String pathKey) {
		return data.getInfo(pathKey, toString());
	}
	public String getValue(INodeData data) {
		return getValue(data,NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING);
	}

	public int getExtraPrivileges() {
		return extraPrivileges;
	}
    
    /**
     * Parses a string of alternating keys and values separated by "##".
     * @param infoMapString
     * @return
     */
    public static Map<String,String> stringToInfoMap(String infoMapString) {
        HashMap<String,String> map = new HashMap<String,String>();
        if (!StringHelper.isEmpty(infoMapString)) {
            String[] mapEntities = infoMapString.split(MapKeyAttributeDelimiter);
            if (mapEntities.length>0) {
                for (int i=0;i<mapEntities.length;i+=2) {
                    int valueIdx = i+1;
                    if (valueIdx==mapEntities.length) {
                        // might have an empty value
                        map.put(mapEntities[i],null);
                    }
                    else {
                        map.put(mapEntities[i],mapEntities[valueIdx]);
                    }
                }
            }
        }
        return map;
    }
    
    /**
     * Keys are written in sorted order, so equal maps always give the same string. Null, empty and
     * "null" values are all written as nothing, and each pair ends with the delimiter, so {a=1}
     * becomes "a##1##".
     */
    public static String infoMapToString(Map<String,String> map) {
        TreeSet<String> sortedSet = new TreeSet<String>(map.keySet());
        StringBuffer buf = new StringBuffer();
        String value;
        for (String key : sortedSet) {
            buf.append(key).append(MapKeyAttributeDelimiter);
            value = map.get(key);
            if (!StringHelper.isEmpty(value) && !value.equalsIgnoreCase("null"))
                buf.append(value);
            buf.append(MapKeyAttributeDelimiter);
        }
        return buf.toString();
    }

	/**
     * Used for storing a delimited list
     * of objects in an NII field. The problem with putting a regular list here
     * is that there is no real 'end' delimiter, so an empty list doesn't
     * show up as a null value. THis addes a comma to the beginning
     * and end of the list so that we can see a falsely-empty list.
     * @param values
     * @return
     */
    public static String niiListToDelimitedString(java.util.List<String> values) {
        if (values==null || values.size()<=0)
            return null;
        return "," + StringHelper.listToDelimitedString(values) + ",";
    }

    /**
	 * Parses a delimited list stored in an NII field.
	 * @param value
	 * @return
	 */
	public static java.util.List<String> niiDelimitedStringToList(String value) {
		return StringHelper.delimitedStringToList(value);
	}
}
