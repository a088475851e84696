package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class LayerData extends AbstractNodeData {

    private static final long serialVersionUID = 3119556380793371892L;

	public static final String QUERY_PATH_KEY = "layer";

    public static final String METHOD_LAYER = "method";

    public static final String PORTLET_LAYER = "portlet";

    public static final String VERSION_LAYER = "version";
    
    public static final String ORACLE_WAIT_LAYER = "oracleWait";
    
    public static final String SQLSERVER_WAIT_LAYER = "sqlserverWait";
    
    public static final String TRENDED_METHOD_LAYER = "trended_method";

    public static final String SQL_LAYER = "sql";

    /**
     * Display name used for the CrossVM layer
     */
    private static final String CROSSVM_DISPLAY_NAME = "Outbound Calls";

    public static final String SUBLAYER_DELIMITER = "/";

    public static final String ARG_TOKEN = "${ARG}";

    public static final String RENAME_TOKEN_PREFFIX = "${";

    public static final String RENAME_TOKEN_SUFFIX = ":RENAME}";

    /**
     * The unique identifier for the type of data this class represents
     **/
    public final static long identifier = 0x1008;

    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    /**
     * The layer type is the field LAYER_TYPE, and the name is the field LAYER_NAME, as read by
     * getLayerName and getLayerType.
     */
    private static final QueryField.IdentifyingQueryField<LayerData> LAYER_TYPE_QK = new QueryField.IdentifyingQueryField<LayerData>("layerType", NodeIdentifier.LAYER_TYPE, 1);

    static {
        queryKeys.put("name", new QueryField.IdentifyingQueryField<LayerData>("name", NodeIdentifier.LAYER_NAME));
        queryKeys.put("layerType", LAYER_TYPE_QK);
    }

    /**
     * These are name-less prototype layers identified by type alone. Their query properties carry
     * only the layer type, so one Meta stands for every layer of that type.
     */
    private static class Meta extends LayerData {

        public Meta(String layerType) {
            super("", layerType);
        }

        @Override
        protected void getIdentifyingQueryProperties(Properties queryProperties) {
            addQueryFieldToProperties(LAYER_TYPE_QK, queryProperties);
        }

        @Override
        public String describe() {
            if (METHOD_LAYER.equals(getLayerType()))
                return "layer";
            else
                return getLayerType();
        }
        
        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }

    }

    public static final LayerData META_METHOD = new Meta(METHOD_LAYER);

    public static final LayerData META_PORTLET = new Meta(PORTLET_LAYER);
    
    public static final LayerData META_VERSION = new Meta(VERSION_LAYER);
    
    public static final LayerData META_ORACLE_WAIT = new Meta(ORACLE_WAIT_LAYER);
    
    public static final LayerData META_SQLSERVER_WAIT = new Meta(SQLSERVER_WAIT_LAYER);

    static {
        // The Meta instances must be built before they are registered, so this block must stay
        // below their declarations.
        StaticNodeData.registerStaticData(Arrays.asList(META_METHOD, META_PORTLET, META_VERSION, META_ORACLE_WAIT, META_SQLSERVER_WAIT));
    }

    /**
     * Constructor to create the data from the input stream
     *
     * @param din - the input stream ready to read the data
     */
    public LayerData(IWritable.DataIn din) throws IOException {
        super(din, true);
    }

    @SuppressWarnings("unused")
    public LayerData(IQueryPathElement qpElement) {
        super(qpElement);
    }

    /**
     * Load layerName and layerType into NodeIdentifier
     *
     * @param layerName
     * @param layerType
     */
    public LayerData(String layerName, String layerType) {
        // The layer name and type are stored in the identifier as fields 8 and 4096.
        super(identifier, new String[] { layerName, layerType });
    }

    // defaults to a method layer
    public LayerData(String layerName) {
        this(layerName, METHOD_LAYER);
    }

    @Override
    public Map<String, QueryField> getQueryKeyMap() {
       return queryKeys;
    }

    public static boolean isMethodLayer(LayerData layerData) {
        return layerData.getLayerType().equals(METHOD_LAYER);
    }

    public static boolean isPortletLayer(LayerData layerData) {
        return layerData.getLayerType().equals(PORTLET_LAYER);
    }

    public static boolean isVersionLayer(LayerData layerData) {
        return layerData.getLayerType().equals(VERSION_LAYER);
    }
    
    public static boolean isOracleWaitLayer(LayerData layerData) {
    	// This reads the same field as getLayerType.
    	return layerData.nodeIdentifier.getValue(NodeIdentifier.LAYER_TYPE).equals(ORACLE_WAIT_LAYER);
    }
    
    public static boolean isSqlServerWaitLayer(LayerData layerData) {
        return layerData.nodeIdentifier.getValue(NodeIdentifier.LAYER_TYPE).equals(SQLSERVER_WAIT_LAYER);
    }
    
    /**
     * These values must stay in sync with the values returned by getNodeDataType.
     */
    public static boolean isAnyKindOfLayer(long nodeDataType) {
    	return (METHOD_LAYER_TYPE == nodeDataType
    			|| PORTLET_LAYER_TYPE == nodeDataType
    			|| VERSION_LAYER_TYPE == nodeDataType
    			|| ORACLE_WAIT_LAYER_TYPE == nodeDataType
    	        || SQLSERVER_WAIT_LAYER_TYPE == nodeDataType);
    }

    public String getName() {
        return getLayerName();
    }

    @Override
	public String getDefaultDisplayName() {
        String name = getName();

        // A name ending in ":RENAME}" is shown without its last "/"-separated part.
        if (name.endsWith(LayerData.RENAME_TOKEN_SUFFIX))
            name = removeRenameToken(name);
        // the CrossVM layer is displayed under a friendlier name
        else if ("CrossVM".equals(name)) 
            name = CROSSVM_DISPLAY_NAME;  
        
        return name;
    }

    public String getLayerName() {
        return nodeIdentifier.getValue(NodeIdentifier.LAYER_NAME);
    }

    public String getLayerType() {
        return nodeIdentifier.getValue(NodeIdentifier.LAYER_TYPE);
    }

    /**
     * Replaces the "${ARG}" substring with the specified string in the layerName
     * The returned String will have "argument" in place of the first occurence of "${ARG}".
     * If ARG_TOKEN is not present in layerNamer it will return the same layerName
     * E.g.:
     * replaceArgToken("com.foo.bar.${ARG}.Qux.baz", "get")
     * returns com.foo.bar.get.Qux.baz
     *
     * @param layerName - string containing the ARG_TOKEN escape
     * @param argument - String to replace "${ARG}" with
     * @return String with ARG_TOKEN replaced by the given argument
     */
    public static String replaceArgToken(String layerName, String argument) {
        if (null == layerName)
            return null;

        int tokenStart = layerName.indexOf(ARG_TOKEN);
        // short-circuit if no "${ARG}" can be found
        if ( tokenStart < 0 ) { 
            return layerName;
        }

        if (null == argument) {
            argument = "";
        }

        StringBuffer sb = new StringBuffer(layerName);
        sb.replace(tokenStart, (tokenStart + ARG_TOKEN.length()), argument);
        return sb.toString();
    }

    /**
     * based on the layerType of the current layer get the subLayers
     * if its of type portlet then create portlet sublayers else method sublayers
     *
     * @param layeredData
     * @param layerType
     * @return the list of subLayers
     */
    public ArrayList<LayerData> getSubLayers(ILayeredData layeredData, String layerType) {
        if (layerType.equals(PORTLET_LAYER)) {
            return getPortletSubLayers(layeredData.getArgument(), layeredData.getMethodName());
        } else {
            return getMethodSubLayers(getLayerName(), layeredData.getArgument(), layerType);
        }
    }

    public String getFirstSubLayer() {
        String layerName = getLayerName();
        return getFirstSubLayer(layerName);
    }

    public static String getFirstSubLayer(String layerName) {
        int index = layerName.indexOf(SUBLAYER_DELIMITER);
        // An index of 0 means the name starts with '/', and the whole name is then returned
        // unchanged.
        if (index <= 0)
            return layerName;

        return layerName.substring(0, index);
    }


    /**
     * Creates sublayers of the given type for the layerName based on the separator '/'.
     * If layerName is like com.foo.bar.Blah/com.moo.bar.Mar, it will create
     * the sublayers "com.foo.bar.Blah" and "com.moo.bar.Mar"
     *
     *
     * @param layerName - concatenated layer
     * @param argument - argument to place in the layer
     * @param layerType - type of the layer
     * @return a list of subLayers
     */

    public static ArrayList<LayerData> getMethodSubLayers(String layerName, String argument, String layerType) {

        ArrayList<LayerData> layerDataList = new ArrayList<LayerData>();
        // StringTokenizer skips empty tokens, so "a//b" yields only the sublayers "a" and "b".
        StringTokenizer tokenizer = new StringTokenizer(layerName, SUBLAYER_DELIMITER);

        while (tokenizer.hasMoreTokens()) {
            String layer = tokenizer.nextToken();

            if (null != layer && layer.length() > 0) {
                layer = replaceArgToken(layer, argument);
                layerDataList.add(new LayerData(layer, layerType));
            }
        }
        
        return layerDataList;
    }

    public static ArrayList<LayerData> getPortletSubLayers(String portletName, String methodName) {

        ArrayList<LayerData> layerDataList = new ArrayList<LayerData>(2);
        // Both names are required, and the result is either empty or the portlet followed by the
        // method.
        if (null != portletName && null != methodName) {
            layerDataList.add(new LayerData(portletName, PORTLET_LAYER));
            layerDataList.add(new LayerData(methodName, PORTLET_LAYER));
        }
        return layerDataList;
    }

    /**
     * Creates a LayerData to be used by Unit Test code for Create/Read/Delete
     * @return LayerData
     */
    public static LayerData createUTData() {
        return new LayerData("ut_layer");
    }

    public static String getFragmentRename(String layerName) {

        if (layerName.endsWith(RENAME_TOKEN_SUFFIX)) {

            // This uses the first "${" in the name, not necessarily the one paired with the
            // suffix. For "a/${x:RENAME}" it returns "x".
            int renamePrefixIndex = layerName.indexOf(RENAME_TOKEN_PREFFIX);
            if (renamePrefixIndex < 0)
                return null;

            int fragmentRenameIndex = renamePrefixIndex + RENAME_TOKEN_PREFFIX.length();

            int suffixIndex = layerName.indexOf(RENAME_TOKEN_SUFFIX);
            if (suffixIndex < 0)
                return null;

            return layerName.substring(fragmentRenameIndex, suffixIndex);

        } else {
            return null;
        }
    }

    /**
     * Remove rename token  if present
     * @param layerName
     * @return the layer name without the rename token
     */
    public static String removeRenameToken(String layerName) {

        if (null == layerName)
            return null;

        if (layerName.endsWith(RENAME_TOKEN_SUFFIX)) {
            int lastSubLayerIndex = layerName.lastIndexOf(SUBLAYER_DELIMITER);
            if (lastSubLayerIndex < 0)
                return layerName;
            // For "a/b/${x:RENAME}" this returns "a/b".
            return layerName.substring(0, lastSubLayerIndex);
        } else {
            return layerName;
        }
    }

    /**
     * Write the serializable components of the data to the writer
     */
    public void writeXML(HierarchicalStreamWriter writer) {
        if (null != getName()) {
            writer.startNode("layerName");
            writer.setValue(getName());
            writer.endNode();
        }
    }
    
    public long getIdentifier() {
        return identifier;
    }

    public String getQueryPathKey() {
        if (isVersionLayer(this))
            return VERSION_LAYER;
        
        if (isOracleWaitLayer(this))
            return ORACLE_WAIT_LAYER;
        
        if (isSqlServerWaitLayer(this))
            return SQLSERVER_WAIT_LAYER;
        
        if (isPortletLayer(this))
            return PORTLET_LAYER;

        return QUERY_PATH_KEY;
    }

    public long getNodeDataType() {
        if (getLayerType().equals(METHOD_LAYER))
            return METHOD_LAYER_TYPE;

        if (getLayerType().equals(PORTLET_LAYER))
            return PORTLET_LAYER_TYPE;

        if (getLayerType().equals(VERSION_LAYER))
            return VERSION_LAYER_TYPE;

        if (getLayerType().equals(ORACLE_WAIT_LAYER))
            return ORACLE_WAIT_LAYER_TYPE;
        
        if (getLayerType().equals(SQLSERVER_WAIT_LAYER))
        	return SQLSERVER_WAIT_LAYER_TYPE;

        // This is reached for a layer type outside the five known types. Such a layer can be built
        // through the String constructor.
        throw new IllegalArgumentException("Layer type '" + getLayerType() + "' is undefined");
    }

    @Override
    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }
    
    @Override
    public boolean supportsNII() {
        return false;
    }

    @Override
    public boolean shouldHaveLatencyNode() {
        return true;
    }
    
    @Override
    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
    	super.writeJson(output, context);
    }
}
