/*
 * Models an SQL statement node. The SQL text, class name and method name are kept in the inherited
 * nodeIdentifier, while firstSeen is a separate field that is written after the base state and
 * read back in the same order. Reading from an IWritable.DataIn with modifications enabled
 * rewrites the SQL text with the stream's pattern replacement and then truncates it to the
 * stream's maximum length. Three query fields are identifying. The firstSeen field is answered
 * from the object's own field instead of from the identifier.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.PatternReplacement;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SqlStatementData extends AbstractNodeData implements DistributedNodeData {
    private static final long serialVersionUID = -7062244543314005385L;

	public static final String QUERY_PATH_KEY = "sql";

    /**
     * Not part of the identifier. It is null for instances built from a query path element.
     */
    private final String firstSeen;
    public static final String INACCESSIBLE_URL = "Unknown Database";
    public static final long identifier = 0x80106L;

    public static Map<String,QueryField> queryKeys = new HashMap<String,QueryField>();
    public static final QueryField<SqlStatementData> NAME_QK;
    public static final QueryField<SqlStatementData> CLASS_NAME_QK;
    public static final QueryField<SqlStatementData> METHOD_NAME_QK;
    public static final QueryField<SqlStatementData> FIRST_SEEN_QK;
    public static final int MAX_SQL_DISPLAY_LEN = 120;

    static {
        // Key 256L is the same key that getName and the stream constructor use for the SQL text,
        // and all three must change together.
        queryKeys.put("name", (NAME_QK = new QueryField.IdentifyingQueryField<SqlStatementData>("name", 256L)));
        queryKeys.put("class_name", (CLASS_NAME_QK = new QueryField.IdentifyingQueryField<SqlStatementData>("class_name", NodeIdentifier.CLASS_NAME)));
        queryKeys.put("method_name", (METHOD_NAME_QK = new QueryField.IdentifyingQueryField<SqlStatementData>("method_name", NodeIdentifier.METHOD_NAME)));
        // A plain, non-identifying QueryField. getValue is overridden because firstSeen is not
        // stored in the nodeIdentifier.
        queryKeys.put("firstSeen", (FIRST_SEEN_QK = new QueryField<SqlStatementData>("firstSeen", 0x2) {
            @Override
            public String getValue(SqlStatementData nodeData, long pathKey) {
                return nodeData.getFirstSeen();
            }
        }));
    }

    /**
     * Derives the identifier from nid and passes the values in the same order as the public
     * constructor.
     */
    protected SqlStatementData(String sql, String className, String methodName, String firstSeen, NodeIdentifier nid) {
        super(nid.derive(identifier, className, methodName, sql, null));
        this.firstSeen = firstSeen;
    }
    
    public SqlStatementData(String sql, String className, String methodName, String firstSeen) {
        super(identifier, className, methodName, sql, null);
        this.firstSeen = firstSeen;
    }

    /**
     * Reads the base state first and firstSeen second, which is the order write uses.
     */
    public SqlStatementData(IWritable.DataIn input) throws IOException {
        super(input);
        this.firstSeen = input.readAnyString();
    
        // Replacement runs before truncation, so truncation measures the text after it has been
        // rewritten. When no replacement is set, the text read from the stream is measured
        // instead.
        if( input.applyModifications() ) {
            String sql = nodeIdentifier.getValue(256L);
            PatternReplacement sqlReplacement = input.getSqlReplacement();
            if( sqlReplacement != null ) {
                sql = sqlReplacement.replace(sql);
                nodeIdentifier.setValue(256L, sql);
            }

            // perform truncation
            int sqlMaxLength = input.getSqlMaxLength();
            // A limit of -1 turns truncation off. For example, with a limit of 10, a 25-character
            // statement keeps its first 10 characters, and a 7-character statement stays
            // unchanged.
            if(sqlMaxLength != -1 && sql.length() > sqlMaxLength){
                nodeIdentifier.setValue(256L, sql.substring(0,sqlMaxLength));
            }
        }
    }

    /**
     * A query path element carries no firstSeen value, so the field is set to null.
     */
    public SqlStatementData(IQueryPathElement element) {
        super(element);
        firstSeen = null;
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // Must come after super.write to match the read order of the stream constructor.
        output.writeAnyString(firstSeen, "firstSeen");
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.defaultWriteObject();
    }


    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    public String getName() {
        return nodeIdentifier.getValue(256L);
    }    

    private String getMethodName() {
        return nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME);
    }    

    private String getClassName() {
        return nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME);
    }    

    public String getFirstSeen() {
        return firstSeen;
    }    
    

    public boolean canAddToCompositeApp() {
        return true;
    }

    /**
     * Writes name, className and methodName, each only when non-null. firstSeen is not written to
     * XML.
     */
    public void writeXML(HierarchicalStreamWriter writer) {
        if (null != getName()) {
	        writer.startNode("name");	        
	        writer.setValue(getName());
	        writer.endNode();
        }
        String classname = nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME);
        if (null != classname) {
	        writer.startNode("className");
	        writer.setValue(classname);
	        writer.endNode();
        }
        String methodname = nodeIdentifier.getValue(NodeIdentifier.METHOD_NAME);
        if (null != methodname) {
	        writer.startNode("methodName");
	        writer.setValue(methodname);
	        writer.endNode();
        }        
    }

    public long getNodeDataType() {
        return SQL_STATEMENT_TYPE;
    }

 	public boolean isEventNode() {
 		return true;
 	}

 	public long getIdentifier() {
 	    return identifier;
 	}
    public String getDistributedSource() {
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }
    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    /**
     * The status for this node follows its worst child.
     */
    public int getStatusNodeType() {
        return WORSTCHILD_STATUS_NODE;
    }

    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    public boolean isMetaCapable(){
        return true;
    }
    /**
     * A meta instance built from empty values. It adds no identifying query properties and allows
     * the inspection that allowInspectionOfNII guards.
     */
    public static SqlStatementData META = new SqlStatementData("","","","") {

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {

        }

        @Override protected boolean allowInspectionOfNII() { return true; }
    };
}
