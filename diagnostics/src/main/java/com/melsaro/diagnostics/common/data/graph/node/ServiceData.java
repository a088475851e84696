/*
 * Models a service node in the diagnostics graph. Its service type, namespace and name live in the
 * inherited nodeIdentifier rather than in fields of its own, and every getter reads them back by a
 * NodeIdentifier key. The static block fills the type lookup maps and the query fields, and each
 * query field must use the same key its getter reads. getContributingNodes goes two levels up the
 * traversal and collects the WebServiceData children that operationContributesToThisService
 * accepts. META is an instance built from empty values that overrides how it is described and
 * queried.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * represents a web service node in a graph
 */
public class ServiceData extends AbstractNodeData implements DistributedNodeData, IContributingNodes {
    /**
     * getQueryPathKey returns this key.
     */
    public static final String QUERY_PATH_KEY = "service";

	// type | distributed source | namespace | name, the four values the constructors pass
	public static final long identifier = 0x00000801000A0000L;
    public static final byte UNKNOWN_SERVICE_TYPE = 0;
    public static final String UNKNOWN_SERVICE_TYPE_NAME = "unknown " ;

    public static final byte WEBSERVICE_SERVICE_TYPE = 1;
    public static final String WEBSERVICE_SERVICE_TYPE_NAME = "Web Service";
    
    /**
     * Maps type names to type ids for getTypeId. TYPE_STRING_BY_ID below maps ids back to names
     * but has one entry fewer, because two names share the unknown id.
     */
    public static final Map<String, Byte> TYPE_ID_BY_STRING = new HashMap<String, Byte>();
    public static final Map<Byte, String> TYPE_STRING_BY_ID = new HashMap<Byte, String>();
    /**
     * The same map object is returned by getQueryKeyMap, so a change made through it is seen by
     * every ServiceData.
     */
    public static Map<String, QueryField> queryKeys;
    public static final QueryField<ServiceData> NAME_QK;
    public static final QueryField<ServiceData> NAMESPACE_QK;
    public static final QueryField<ServiceData> TYPE_QK;
    private static final long serialVersionUID = -5869858483302420622L;
    
    static {    	
    	TYPE_ID_BY_STRING.put("", UNKNOWN_SERVICE_TYPE);
    	TYPE_ID_BY_STRING.put(UNKNOWN_SERVICE_TYPE_NAME, UNKNOWN_SERVICE_TYPE);
    	TYPE_ID_BY_STRING.put(WEBSERVICE_SERVICE_TYPE_NAME, WEBSERVICE_SERVICE_TYPE);

    	TYPE_STRING_BY_ID.put(UNKNOWN_SERVICE_TYPE, UNKNOWN_SERVICE_TYPE_NAME);    	
    	TYPE_STRING_BY_ID.put(WEBSERVICE_SERVICE_TYPE, WEBSERVICE_SERVICE_TYPE_NAME);

        queryKeys = new HashMap<String, QueryField>();
        // Each key must match the one its getter reads from nodeIdentifier, e.g. name is
        // read back with SERVICE_NAME in getName.
        queryKeys.put("name", (NAME_QK = new QueryField.IdentifyingQueryField<ServiceData>("name", NodeIdentifier.SERVICE_NAME)));
        queryKeys.put("namespace", (NAMESPACE_QK = new QueryField.IdentifyingQueryField<ServiceData>("namespace", NodeIdentifier.WEB_SERVICE_NAMESPACE)));
        queryKeys.put("type", (TYPE_QK = new QueryField.IdentifyingQueryField<ServiceData>("type", NodeIdentifier.TYPE)));
    }

    /**
     * Builds the identifier by deriving from an existing nid instead of from scratch. It passes
     * the values in the same order as the public constructor, so both constructors fill the same
     * slots.
     */
    protected ServiceData(String serviceName, String serviceNamespace, String serviceType, NodeIdentifier nid) {
		super(nid.derive(identifier, serviceType, null, serviceNamespace, serviceName));
	}
    
	public ServiceData(String serviceName, String serviceNamespace, String serviceType) {
        super(identifier, serviceType, null, serviceNamespace, serviceName);
    }

    /**
     * Reads all state through AbstractNodeData. The class has no fields of its own, so write only
     * delegates too, and the two must stay in step.
     */
    public ServiceData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public ServiceData(IQueryPathElement element) {
        super(element);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
    }
    
    /**
     * Only default serialization happens here, since all identifying data sits in the inherited
     * state.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.defaultWriteObject();
    }

    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    public String getName() {
    	return nodeIdentifier.getValue(NodeIdentifier.SERVICE_NAME);
    }

    public String getNamespace() {
    	return nodeIdentifier.getValue(NodeIdentifier.WEB_SERVICE_NAMESPACE);
    }

    //replace NS to "Unknown" if it is empty
    public String getNormalizedNamespace() { 
        String ns = getNamespace(); 
        if( null == ns || "".equals(ns) ) {
            return "Unknown"; 
        } else { 
            return ns; 
        } 
    } 

    public String getType() {
    	return nodeIdentifier.getValue(NodeIdentifier.TYPE);
    }
    /**
     * getType reads the TYPE value. For example, "Web Service" gives 1.
     */
    public byte getTypeId() {    	
    	// A type other than "", the unknown name or "Web Service", including null, maps to the
    	// unknown id.
    	return TYPE_ID_BY_STRING.getOrDefault(getType(), UNKNOWN_SERVICE_TYPE);
    }

    public boolean canAddToCompositeApp() {
        return true;
    }
    
    /**
     * Writes name, namespace and type only when they are non-null. localKey is always written and
     * always comes last, taken from getLocalKey in the base class.
     */
    public void writeXML(HierarchicalStreamWriter writer) {        
        if (null != getName()) {
	        writer.startNode("serviceName");
	        writer.setValue(getName());
	        writer.endNode();
        }
        if (null != getNamespace()) {
	        writer.startNode("serviceNamespace");
	        writer.setValue(getNamespace());
	        writer.endNode();
        }
        if (null != getType()) {
	        writer.startNode("serviceType");
	        writer.setValue(getType());
	        writer.endNode();
        }
        writer.startNode("localKey");
        writer.setValue(getLocalKey());
        writer.endNode();        
    }

    public long getNodeDataType() {
        return SERVICE_TYPE;
    }

 	public boolean isEventNode() {
 		return true;
 	}
 	
     /**
      * Returns the same constant the public constructor passes as the first value.
      */
     public long getIdentifier() {
 	    return identifier;
 	}

	public String getDistributedSource() {
		return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
	}

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    public int getStatusNodeType() {
        return CONTRIBUTED_STATUS_NODE;
    }

    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    public boolean isMetaCapable(){
        return true;
    }
    /**
     * A meta instance. It adds no identifying query properties, describes itself with its type,
     * and allows the inspection that allowInspectionOfNII guards.
     */
    public static ServiceData META = new ServiceData("", "", "") {

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {

        }

        @Override
        public String describe() {
            return "service (" + getType() + ")";
        }

        @Override protected boolean allowInspectionOfNII() { return true; }
    };

    /**
     * A null fragment gives false. Otherwise both the name and the namespace must match under
     * StringHelper.isEqualish, not under plain equals.
     */
    public boolean operationContributesToThisService(WebServiceData fragment) {
        if (fragment == null) {
            return false;
        }
        return StringHelper.isEqualish(fragment.getWebServiceName(), getName()) &&
               StringHelper.isEqualish(fragment.getWebServiceNamespace(), getNamespace()) ;
    }

    /**
     * Needs a level with a parent and a grandparent. If any of these is missing it returns null
     * rather than an empty list, so callers must check for null. With all three present it returns
     * a list, which is empty when no operation matches.
     */
    public List<INode> getContributingNodes(ITreeTraverser.Level level) {
        if ((null != level) && (null != level.getParent()) && (null != level.getParent().getParent())) {
            ArrayList<INode> listOfContributingNodes = new ArrayList<INode>() ;

            // The operations are searched among the children of the grandparent's node, not among
            // the children of this level.
            ITreeNode probishNode = level.getParent().getParent().getNode();

            // Only children of the WebServiceData class are asked for, which is why each child's
            // data is then cast to WebServiceData.
            Iterator opIterator = probishNode.getChildIterator(WebServiceData.class);
            while (opIterator.hasNext()) {
                INode operationNode = (INode) opIterator.next();
                if (operationContributesToThisService((WebServiceData) operationNode.getData())) {
                    listOfContributingNodes.add(operationNode);
                }
            }
            return listOfContributingNodes;
        } else {
            return null;
        }
    }
}
