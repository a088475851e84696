/*
 * Models one instrumented method as a graph node whose identity is six values: class name, method
 * signature, layer name, layer type, argument and a trailing null slot. Every constructor pairs
 * the identifier with a LayerData. The stream constructor interns that LayerData through the
 * input's node data factory and may rewrite SQL arguments or method and class names as they are
 * read. The accessors derive display forms from the stored signature, which has the form
 * "return-type class-name.method_name(arguments)", by splitting at spaces and at the first
 * parenthesis. Those forms feed writeXML and writeJson.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.PatternReplacement;
import com.melsaro.diagnostics.common.util.json.JsonUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A method node that carries its layer, supports NII and reports a distributed source read from
 * its identifier.
 */
public class MethodData extends AbstractNodeData implements ILayeredData, DistributedNodeData {
    
    private static final long serialVersionUID = 2436822292688623569L;

	public final static long identifier = 536590L;

    /**
     * Every constructor assigns this. The stream constructor uses an interned instance, so equal
     * layers read from one input can share a single object.
     */
    private final LayerData layer;

    /**
     * Source file and line of the method as the probe reported them; they are not part of the
     * identity and are not written. -1 means no line is known.
     */
    private transient String fileName;
    private transient int methodLineNumber = -1;
    
    /**
     * The query fields for this node type, filled once in the static block below. All of them are
     * identifying fields.
     */
    public static Map<String, QueryField> queryKeys;

    public final static String QUERY_PATH_KEY = "method" ;

    /**
     * This is assigned at the end of the static block, so queryKeys is fully populated before the
     * template exists.
     */
    public static final MethodData META;
    
    // method name is actually the combination of:
    // return-type class-name.method_name(arguments)
    // Example: int com.google.common.collect.Maps.hash(int)
    static {
        queryKeys = new HashMap<String, QueryField>();
     
        queryKeys.put("class_name", new QueryField.IdentifyingQueryField<MethodData>("class_name", 
                NodeIdentifier.CLASS_NAME));

        queryKeys.put("name", new QueryField.IdentifyingQueryField<MethodData>("name", 
                NodeIdentifier.METHOD_NAME));
        
        queryKeys.put("layer", new QueryField.IdentifyingQueryField<MethodData>("layer", 
                NodeIdentifier.LAYER_NAME));
        
        queryKeys.put("layerType", new QueryField.IdentifyingQueryField<MethodData>("layerType",
        		NodeIdentifier.LAYER_TYPE, 1));
        
    	// getValue is overridden so that queries see getArgument rather than the raw identifier
    	// value. An internally encoded diagnostics argument therefore shows up as null here.
    	queryKeys.put("arguments", new QueryField.IdentifyingQueryField<MethodData>("arguments", 
                NodeIdentifier.ARGUMENT) {
			@Override
			public String getValue(MethodData nodeData, long pathKey) {
            	return nodeData.getArgument();
			}
		});

        // The template uses empty class, method and argument values with the META_METHOD layer,
        // and it allows NII inspection.
        META = new MethodData("", "", "", LayerData.META_METHOD) {
            @Override
            protected void getIdentifyingQueryProperties(Properties p) {

            }

            @Override
            protected boolean allowInspectionOfNII() {
                return true;
            }
        };
    }
    
    /**
     * The layer must be non-null, since its name and type are copied into slots three and four of
     * the identifier. The order of the array fixes where each NodeIdentifier constant finds its
     * value.
     */
    public MethodData(String className, String methodName, String argument, LayerData layer) {
        super(identifier, new String[] {className, methodName, layer.getLayerName(), layer.getLayerType(), argument, null});
        this.layer = layer;
    }
    
    public MethodData(IQueryPathElement element) {
    	super(element);
    	// The layer is rebuilt from the same element, not shared with the identifier parts.
    	this.layer = new LayerData(element);	//TODO share layerData or NodeIdentifier parts?
    }
    
    /**
     * Reads the identifier from the stream, then rebuilds the layer from its stored name and type.
     * When the input asks for modifications, it rewrites the identifier values in place.
     */
    public MethodData(IWritable.DataIn input) throws IOException {
        super(input);
        String layerName = nodeIdentifier.getValue(NodeIdentifier.LAYER_NAME);
        String layerType = nodeIdentifier.getValue(NodeIdentifier.LAYER_TYPE);

        LayerData incomingLayer = new LayerData(layerName, layerType);
        // Interning lets nodes that share a layer name and type reuse one LayerData from the
        // factory.
        this.layer = (LayerData) input.getNodeDataFactory().intern(incomingLayer);
        incomingLayer = null;
        if (input.applyModifications()) {
            // sql layers and JDBC prepare calls get the sql replacement,
            // everything else the method name and class replacements
            if (layerType.equals("sql") ||
            		(layerName.startsWith("Database/JDBC") &&
                		nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME).contains("prepare"))) {
            	String sql = nodeIdentifier.getValue(NodeIdentifier.ARGUMENT);
            	PatternReplacement sqlReplacement = input.getSqlReplacement();
            	if (sqlReplacement != null) {
            		sql = sqlReplacement.replace(sql);
            		nodeIdentifier.setValue(NodeIdentifier.ARGUMENT, sql);
            	}
            	// The length limit applies to the already replaced SQL. A value of -1 disables it.
            	// With a limit of 10, a 25-character statement keeps only its first 10 characters.
            	int sqlMaxLength = input.getSqlMaxLength();
                if ((sqlMaxLength != -1) && ((sql != null) && (sql.length() > sqlMaxLength))){
                    nodeIdentifier.setValue(NodeIdentifier.ARGUMENT, sql.substring(0, sqlMaxLength));
                }
            } else {
            	// The method name and class name replacements are independent, and either may be
            	// absent.
            	PatternReplacement methodNameReplacement = input.getMethodNameReplacement();
            	if (methodNameReplacement != null) {
            		String methodName = nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME);
            		methodName = methodNameReplacement.replace(methodName);
            		nodeIdentifier.setValue(NodeIdentifier.METHOD_NAME, methodName);
            	}
            	PatternReplacement methodClassReplacement = input.getMethodClassReplacement();
            	if (methodClassReplacement != null) {
            		String className = nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME);
            		className = methodClassReplacement.replace(className);
            		nodeIdentifier.setValue(NodeIdentifier.CLASS_NAME, className);
            	}
            }
        }
    }
    
    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }
    
	public String getClassName() {
        return nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME);
    }
    
    @Override
    public String getName() {
        // With an empty class name, only the stored method value is returned. Otherwise the class
        // name, a dot and that stored value are joined as they stand.
        return "".equals(nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME)) ? 
        		nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME) :
        		nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME) + "." + 
        		nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME) ;
    }

    /**
     * Derives the identifier from a parent nid but keeps the same six-slot layout as the public
     * constructor.
     */
    protected MethodData(String className, String methodName, String argument, LayerData layer, NodeIdentifier nid) {
        super(nid.derive(identifier, new String[] {className, methodName, layer.getLayerName(), layer.getLayerType(), argument, null}));
        this.layer = layer;
    }

    	    
    /**
     * Get the signature of this method. For example, int com.foo.bar(double)
     */
    public String getMethodSignature() {
      return nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME);
    }
    
    /**
     * Returns just the method name from this node
     */
    @Override
    public String getMethodName() {
        // Drops everything up to the last space, then everything from the first "(". For "int
        // com.google.common.collect.Maps.hash(int)" the result is
        // "com.google.common.collect.Maps.hash".
        String methodSignature = getMethodSignature();
        
        // get the access modifier and return type out of the method signature
        int spacePos = methodSignature.lastIndexOf(" ");
        String actualMethodName;
        if (-1 != spacePos) {
            actualMethodName = methodSignature.substring(spacePos+1);
        } else {
            actualMethodName = methodSignature;
        }
        
        // get the method name out of the signature
        int openParenLocation = actualMethodName.indexOf("(");
        if (-1 != openParenLocation) {
            actualMethodName = actualMethodName.substring(0, openParenLocation);
        }
        
        return actualMethodName;
    }
    
    /**
     * Return the (really long) friendly name to identify
     * this method call.
     * 
     */
    @Override
    public String getDefaultDisplayName() {
        // Portlet layers show the short class and method name without arguments. Every other layer
        // type uses getFullName.
        if (nodeIdentifier.getValue(NodeIdentifier.LAYER_TYPE).equals("portlet")) {
            return getActualClassAndMethodName(false);
        } else {
            return getFullName();
        }
    }
    
    /**
     * Return the simple class name and method name, with the arguments
     * only for portlet layers.
     * 
     */
    public String getClassAndMethodName() {
        if (nodeIdentifier.getValue(NodeIdentifier.LAYER_TYPE).equals("portlet")) {
            return getActualClassAndMethodName(true);
        } else {
            return getActualClassAndMethodName(false);
        }
    }
    
    /**
     * Joins the short class name and a dot, then the method name, then parentheses around the
     * argument when asked for one. With class "com.example.Cart", signature "void add(int)" and
     * argument "x", it gives "Cart.add(x)", or "Cart.add()" without arguments. An encoded argument
     * yields null from getArgument and is left out.
     */
    public final String getActualClassAndMethodName(boolean shouldAddArgs) {
        StringBuffer classAndMethod = new StringBuffer();
        String className = getClassDisplayName(getClassName());

        if (!"".equals(className)) {
            classAndMethod.append(className);
            classAndMethod.append(".");
        }
        classAndMethod.append(getMethodName());
        classAndMethod.append("(");
        // get arguments
        if (shouldAddArgs)  {
            String args = getArgument();
            if (null != args) {
                classAndMethod.append(args);
            }
        }
        classAndMethod.append(")");
        return classAndMethod.toString();
    }
    
    /**
     * Returns just the class name of the specified full class name
     * (e.g. com.example.ClassName will return ClassName)
     * 
     * @param className the full class name
     * @return the trimmed class name
     */
    protected static String getClassDisplayName(String className) {
        // create a simplified version of the classname e.g. ClassName
        int index = className.lastIndexOf(".");
        // With no dot, index is -1 and substring(0) keeps the whole name. A trailing dot also
        // keeps the whole name. For an empty string, -1 is not below -1, so "" is returned
        // unchanged.
        if (index < className.length()-1) {
            className = className.substring(index+1);
        }
        return className;
    }
    
    /**
     * Returns the part of the specified method signature after its last space
     * (e.g. int com.example.ClassName.methodname() will return
     * com.example.ClassName.methodname())
     * 
     * @param methodSignature the full method signature
     * @return the trimmed method signature
     */
    protected static String getMethodDisplayName(String methodSignature) {
        int spacePos = methodSignature.lastIndexOf(" ");        
        // The same rule as getClassDisplayName, using the last space: with no space the whole
        // signature is kept, and a signature ending in a space is returned unchanged.
        if (spacePos < methodSignature.length()-1) {
            methodSignature = methodSignature.substring(spacePos+1);
        }
        return methodSignature;
    }
    
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getMethodLineNumber() {
        return methodLineNumber;
    }

    public void setMethodLineNumber(int methodLineNumber) {
        this.methodLineNumber = methodLineNumber;
    }

    @Override
    public LayerData getLayerData() {
        return layer;
    }
    
    @Override
    public String getArgument() {
    	// An encoded diagnostics argument is hidden, and getDiagArgument returns it instead. For
    	// any stored value, at most one of the two methods returns it.
    	String argument = nodeIdentifier.getValue(NodeIdentifier.ARGUMENT);
        // If the argument is an encoded diagnostics-argument, look in the
    	// NII's instead.
        if (MethodArgs.hasInternalEncoding(argument)) {
        	return null;
        }
        return argument;
    }
    
    /**
     * Return the Diagnostics argument of this method, or null if not applicable.
     */
	public String getDiagArgument() {
    	String argument = nodeIdentifier.getValue(NodeIdentifier.ARGUMENT);
        if (!MethodArgs.hasInternalEncoding(argument)) {
        	return null;
        }
        return argument;
    }

    /**
     * Extracts the return-type from the method signature.
     * @return the return type of the method, or an empty string if cannot be determined.
     */
    public String getReturnTypeName() {
    	// Uses the first space, so "int hash(int)" gives "int". A signature without any space
    	// gives "".
    	String displayName = nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME);
    	int index = displayName.indexOf(" ");
    	return (index > -1) ? displayName.substring(0, index) : "";
    }
    
    /**
     * Returns the package name of this method.
     * @return the package name, or an empty string if cannot be determined.
     */
    public String getPackageName() {
        // For "com.example.Cart" the result is "com.example". A class name without a dot gives "".
        String packageName = getClassName();
        
        int classStartPos = packageName.lastIndexOf('.');
        if (-1 != classStartPos) {
        	packageName = packageName.substring(0, classStartPos);
        } else {
            packageName = "";
        }
        return packageName;
    }

    /**
     * Return the (really long) friendly name to identify
     * this method call.
     * 
     */
    final protected String getFullName() {
       // Splits the signature at its last space into the text before it and the name after it. It
       // then drops the argument list and appends "()". For class "com.x.Y" and signature "int
       // hash(int)" the result is "int com.x.Y.hash()". With no space, the result starts with a
       // single space.
       String methodName = nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME);
       String className = nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME);
       
        // get the access modifier and return type out of the method signature
        String accessModifierAndReturnType;
        String actualMethodName;
        int spacePos = methodName.lastIndexOf(" ");
        if (-1 != spacePos) {
            accessModifierAndReturnType = methodName.substring(0, spacePos);
            actualMethodName = methodName.substring(spacePos+1);
        } else {
            accessModifierAndReturnType = "";
            actualMethodName = methodName;
        }
        
        // get the method name out of the signature
        int openParenLocation = actualMethodName.indexOf("(");
        if (-1 != openParenLocation) {
            actualMethodName = actualMethodName.substring(0, openParenLocation);
        }
        
        String displayName = accessModifierAndReturnType + " ";
        
        if (!"".equals(className)) {
        	displayName += className + "." + 
        		actualMethodName + "()";
        } else {
        	displayName += actualMethodName + "()";
        }
        return displayName;
    }
        
    @Override
    public boolean isEventNode() {
        return true;
    }

    @Override
    public void writeXML(HierarchicalStreamWriter writer) {
        // The superclass output is written first. Each element below is added only when its value
        // is non-null, so an encoded argument produces no arguments element.
        super.writeXML(writer);
        
        String className = getClassName();
        if (null != className) {
            writer.startNode("class_name");
            writer.setValue(className);
            writer.endNode();
        }
        
        String methodName = nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME);
        if (null != methodName) {
            writer.startNode("method_name");
            writer.setValue(methodName);
            writer.endNode();
        }
        
        String argument = getArgument();
        if (null != argument ) {
            writer.startNode("arguments");
            writer.setValue(argument);
            writer.endNode();
        }
        
        if (null != this.layer) {
            writer.startNode("layer");
            writer.setValue(this.layer.getName());
            writer.endNode();
            
            writer.startNode("layerType");
            writer.setValue(this.layer.getLayerType());
            writer.endNode();
        }
    }
    
    static public MethodData createUTData() {
        // Builds a fixed instance from placeholder class, method, argument and layer names.
        return new MethodData("ut_className", "ut_methodName", "ut_arg", new LayerData("ut_layer"));
    }
   
    static public Metric getMetric(Metric.Type type) {
    	// Reuses the category and name of the latency metric, converting its units through the
    	// given type.
    	Metric.Desc latencyDesc = MetricData.LATENCY_METRIC.desc;
    	Metric.Desc desc = new Metric.Desc(latencyDesc.category, latencyDesc.name, 
        		type.getUnits(latencyDesc.units));
        return Metric.getMetric(type, desc);     
    }
    
    @Override
    public long getIdentifier() {
        return identifier;
    }
    
    @Override
    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    @Override
    public boolean supportsNII() {
        return true;
    }
    
    @Override
    public boolean canAddToCompositeApp() {
        return true;
    }
    
    @Override
    public long getNodeDataType() {
        return METHOD_TYPE;
    }

	@Override
	public int getStatusNodeType() {
		return WORSTCHILD_STATUS_NODE;
	}

	@Override
	public int getServerCacheRecordType() {
		return SERVER_CHILD_SUMMARY_RECORD;
	}
	
	// lazily computed from the layer
	private transient volatile ArrayList<LayerData> sublayers;
	@Override
	public ArrayList<LayerData> getSubLayers() {
		if (sublayers == null) {
			ArrayList<LayerData> subLayers = layer.getSubLayers(this, QUERY_PATH_KEY);
			sublayers = subLayers;
			return subLayers;
		}
		return sublayers;
	}

	@Override
	public String getDistributedSource() {
		return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
	}
	
	@Override
	public boolean isMetaCapable() { return true; }
	
    public static boolean isTrendedMethod(String argument, String layerType) {
    	// An encoded diagnostics argument is never treated as trended. Otherwise the layer type
    	// must equal "trended_method", and a null layer type gives false.
    	if (MethodArgs.hasInternalEncoding(argument)) {
        	return false;
        }
        return "trended_method".equals(layerType);
    }
    
    public boolean isTrendedMethod() {
    	String argument = nodeIdentifier.getValue(NodeIdentifier.ARGUMENT);
    	String layerType = nodeIdentifier.getValue(NodeIdentifier.LAYER_TYPE);
    	return isTrendedMethod(argument, layerType);
    }
    
    /** Json representation */
	@Override
	public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
		// Each pair is written after a comma, so these fields continue the output that
		// super.writeJson wrote, in this fixed order.
		super.writeJson(output, context);
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("class_and_method_name", getActualClassAndMethodName(false)));
		output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("argument", getArgument()));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("class_name", getClassName()));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("method_name", getMethodName()));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("method_signature", getMethodSignature()));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("trended_method", isTrendedMethod()));
	}
}
