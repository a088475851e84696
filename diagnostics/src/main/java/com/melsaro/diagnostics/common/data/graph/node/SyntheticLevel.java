/*
 * Models a query-made level node identified only by a name, which is stored under
 * WELL_KNOWN_UNIQUE_STATIC_NAME. createQueryPathElement turns that name back into an equality
 * match on the "name" query field. The constructor that takes an IQueryPathElement rebuilds a
 * level from such an element. toString and getDefaultDisplayName both return the name.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a level which is not actual data, but created by queries to properly categorize the data.
 */
public class SyntheticLevel extends AbstractNodeData implements BucketData<SyntheticLevel> {
 	public static final String QUERY_PATH_KEY = "level";

    /**
     * getIdentifier returns this constant, and the name constructor passes the same value.
     */
    public static final long identifier = 1;
    public static Map<String,QueryField> queryKeys = new HashMap<String,QueryField>();
    public static final QueryField<SyntheticLevel> NAME_QK;

    static {
        // The name field uses key WELL_KNOWN_UNIQUE_STATIC_NAME, the value getName reads.
        queryKeys.put("name", (NAME_QK = new QueryField.IdentifyingQueryField<SyntheticLevel>("name", NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME)));
    }

    public SyntheticLevel(String name) {
        super(identifier, name);
    }

    public SyntheticLevel(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public SyntheticLevel(IQueryPathElement element){
        super(element);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
    }

    public long getIdentifier() {
 	    return identifier;
 	}

 	/**
 	 * Returns the stored name directly, so it is null when no name was stored.
 	 */
 	public String toString() {
 		return getName();
 	}

    public boolean isEventNode() {
        return false;
    }

    public boolean checkChildrenForData() {
        return true;
    }

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    /**
     * Builds an element with key "level" that matches the "name" field by equality. For example, a
     * level named "Errors" yields a path element that matches only levels whose name equals
     * "Errors".
     */
    public IQueryPathElement createQueryPathElement() {
        return new QueryPathElement(getQueryPathKey(), new String[]{"name"},
                new NodeDataFieldMatcher[]{new NodeDataFieldMatcher(NAME_QK, getName(), NodeDataFieldMatcher.Type.equals)},
                IQueryPathElement.Type.EQUALITY);
    }

    public Map<String,QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    public String getName(){
        return nodeIdentifier.getValue(NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME);
    }

    public String getDefaultDisplayName() {
        return getName();
    }

    public long getNodeDataType() {
        return SYNTHETIC_TYPE;
    }
}
