/*
 * Models named index nodes that work in two modes. A classic index has a name and no group. A
 * grouping node has a non-empty group and an empty name, and a null identifier also counts as
 * grouping. isGroupingNode picks the mode, and the mode then sets the query key map, factory key,
 * getName, describe, the query path element and eligibility for composite apps. A fixed set of
 * named singletons is created and registered as static data once the class loads.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Returns an object valid only for the Factory, but which is materialized so it can be converted to an IQueryPathkey
 *
 */

public class IndexData extends AbstractNodeData 
{
    private static final long serialVersionUID = -6153917068106032872L;
    public static final String QUERY_PATH_KEY = "index";
    /**
     * Given to every instance built from names and returned by getIdentifier.
     */
    public static final long identifier = 70368744177665L; 
    /**
     * Holds only the name key, so classic indexes expose and match on their name alone.
     */
    private static Map<String, QueryField> classicQueryKeys = new HashMap<String, QueryField>();
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    public static final QueryField< IndexData > NAME_QK;
    public static final QueryField< IndexData > GROUP_QK;

    static {
        // Both fields are identifying, so in grouping mode name and group together make up the
        // node's identity.
        queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<IndexData>("name", NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME));
        // The group field's key is NodeIdentifier.GROUP_NAME, the same key getGroup reads.
        queryKeys.put("group", GROUP_QK = new QueryField.IdentifyingQueryField<IndexData>("group", NodeIdentifier.GROUP_NAME));
        // The same NAME_QK object is shared by both maps.
        classicQueryKeys.put("name", NAME_QK);
    }
    

    // singletons for all indexes across all deployments
    public static final IndexData ROLLUP_FRAGMENT_INDEX = new IndexData("rollup_fragment");
    public static final IndexData ROLLUP_ARC_INDEX = new IndexData("rollup_arc");
    public static final IndexData SQL_INDEX = new IndexData("sql");
    public static final IndexData PORTLET_INDEX = new IndexData("portlets");
    public static final IndexData TRENDED_INDEX = new IndexData("trended_method");
    public static final IndexData APPS_INDEX = new IndexData("apps");
    public static final IndexData MQ_QUEUE_INDEX = new IndexData("queues");
    public static final IndexData MQ_CHANNEL_INDEX = new IndexData("channels");
    public static final IndexData MQ_TOPIC_INDEX = new IndexData("topics");
    public static final IndexData COLLECTION_INDEX = new IndexData("collections");
    public static final IndexData CODE_RESOURCE_INDEX = new IndexData("code_resources");
    public static final IndexData COLLECTION_LEAK_INDEX = new IndexData("collection_leaks");
    public static final IndexData SERVICE_INDEX = new IndexData("services");
    public static final IndexData MONITOR_INDEX = new IndexData("monitors");
    public static final IndexData BIZTXN_INDEX = new IndexData("biztxn");
    public static final IndexData BIZTXN_PATH_INDEX = new IndexData("biztxnpath");
    public static final IndexData BIZTXN_PATH_PROBE_INDEX = new IndexData("biztxnprobe");
    public static final IndexData VMWARE_HOST_INDEX = new IndexData("vmwarehost");
    public static final IndexData VMWARE_GUEST_INDEX = new IndexData("vmwareguest");
    public static final IndexData CLIENT_INDEX = new IndexData("client");
    public static final IndexData URL_INDEX = new IndexData("byUrl");
    public static final IndexData BROWSER_INDEX = new IndexData("byBrowser");
    public static final IndexData LOCATION_INDEX = new IndexData("byLocation");
    
    static {
        // This block must come after the singleton declarations. Static initializers run in
        // textual order, so moving it earlier would register nulls. All 23 singletons are listed.
        StaticNodeData.registerStaticData(Arrays.asList(new IndexData[]{ROLLUP_FRAGMENT_INDEX, ROLLUP_ARC_INDEX, SQL_INDEX, PORTLET_INDEX, TRENDED_INDEX, APPS_INDEX, 
                                                                        MQ_QUEUE_INDEX, MQ_CHANNEL_INDEX, MQ_TOPIC_INDEX, COLLECTION_INDEX, CODE_RESOURCE_INDEX, COLLECTION_LEAK_INDEX,
                                                                        SERVICE_INDEX, MONITOR_INDEX, BIZTXN_INDEX, BIZTXN_PATH_INDEX, BIZTXN_PATH_PROBE_INDEX, VMWARE_HOST_INDEX,
                                                                        VMWARE_GUEST_INDEX, CLIENT_INDEX, URL_INDEX, BROWSER_INDEX, LOCATION_INDEX
        }));
    }

    /**
     * Its name is empty and its group is null, so isGroupingNode is false. It adds no identifying
     * properties.
     */
    public static IndexData META = new IndexData("") {       
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {            
        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }
    };
        
        
    public IndexData(String indexName) {
        // The group is null, so this always gives a classic index.
        super(identifier, new String[]{indexName, null});
    }

    public IndexData(String indexName, String groupName) {
        // An empty indexName with a non-null group gives a grouping node. For example, ("", "g")
        // has getName "g" and describe "g".
        super(identifier, new String[]{indexName, groupName});
    }

    public IndexData(IWritable.DataIn din) throws IOException {
        super(din);
    }

    public IndexData(IQueryPathElement element) {
        super(element);
    }    

    public Map<String, QueryField> getQueryKeyMap() {
        // Grouping nodes also expose the group key; classic ones expose only the name.
        if (isGroupingNode())
            return queryKeys;
        else
            return classicQueryKeys;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only default serialization is done; there is no extra state.
        out.defaultWriteObject();
    }

    @Override
    public boolean checkChildrenForData() {
        return true;
    }

    public Object getFactoryKey() {
        // A classic index is keyed by its name string, so two instances with the same name share
        // one factory key.
        if (isGroupingNode())
            return super.getFactoryKey();
        else
            return nodeIdentifier.getValue(NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME);
    }

    public String getGroup() {
        return nodeIdentifier.getValue(NodeIdentifier.GROUP_NAME);
    }

    public String getName() {
        // In grouping mode the group is returned as the name; IndexData("sql") instead returns
        // "sql".
        if (isGroupingNode())
            return getGroup();
        else
            return nodeIdentifier.getValue(NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME);
    }
    
    public boolean isGroupingNode() {
        // A null identifier is treated as grouping before anything else is read.
        if (nodeIdentifier == null)
            return true;
        // Both conditions are needed. A non-empty name means classic even when a group is set.
        return getGroup() != null && "".equals(nodeIdentifier.getValue(NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME));
    }
    
    public void writeXML(HierarchicalStreamWriter writer) {
        // The name element is skipped when there is no name, for example a grouping node with a
        // null group.
        if (null != getName()) {
            writer.startNode("name");
            writer.setValue(this.getName());
            writer.endNode();
        }
    }

    public long getNodeDataType() {
        return INDEX_TYPE;
    }

    public long getIdentifier() {
        return identifier;
    }

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    public IQueryPathElement createQueryPathElement() {
        if (isGroupingNode())
            return super.createQueryPathElement();
        else
            return new QueryPathElement(QUERY_PATH_KEY, new String[]{"name"}, 
                new NodeDataFieldMatcher[]{new NodeDataFieldMatcher(NAME_QK, this.getName(), NodeDataFieldMatcher.Type.equals)},
                IQueryPathElement.Type.EQUALITY);
    }
    
    public boolean canAddToCompositeApp() {
        // Only grouping nodes can be added to a composite app.
        return isGroupingNode();
    }

    @Override
    public int getStatusNodeType() {
        // The "biztxnpath" index gets no status node; every other index takes the status of its
        // worst child.
        if (getName().equals("biztxnpath")) {
            return NO_STATUS_NODE;
        } else {
            return WORSTCHILD_STATUS_NODE;
        }
    }

    @Override
    public int getServerCacheRecordType()
    {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    public String describe() {
        // Grouping nodes describe themselves by group; classic ones as index[name], for example
        // "index[sql]".
        if (isGroupingNode())
            return getGroup();
        else
            return "index[" + this.getName() + "]";
    }
    
    public static IndexData createUTData() {
        // Returns a new index named "ut_index" that is not in the registered singleton list.
        return new IndexData("ut_index");
    }
}
