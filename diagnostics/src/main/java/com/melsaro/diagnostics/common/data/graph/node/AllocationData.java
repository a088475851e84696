/*
 * Node for an allocation site, identified by class name, location name and line number, while a
 * separate location string serves as its name.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.NodeIdentifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes an allocation site in source code
 */
public class AllocationData extends AbstractNodeData {
    
    private final String displayName;

    public static final long identifier = 34359738374L;

    public static Map<String, QueryField> queryKeys =
        new HashMap<String, QueryField>();
    static {
        // The anonymous subclass answers this key with getDisplayName() instead of the base field
        // lookup on CLASS_NAME.
        queryKeys.put("name", new QueryField.IdentifyingQueryField<AllocationData>("name", NodeIdentifier.CLASS_NAME) {
            public String getValue(AllocationData nodeData, long pathKey) {
                return nodeData.getDisplayName();
            }
        });
    }

    public AllocationData() {
        // Leaves every part null except the line number, which becomes the string "-1".
        this(null, null, null, -1);
    }
    
    public AllocationData(String location,
                   String className,
                   String locationName,
                   int lineNumber) {
        super(identifier, new String[] {className, locationName,
                                        Integer.toString(lineNumber)});
        displayName = location;
    }

    public String getName() {
        return displayName;
    }

    public String getQueryPathKey() {
        return "allocation";
    }

    public long getNodeDataType() {
        return ALLOCATION_TYPE;
    }

    public Map<String, QueryField> getQueryKeyMap() {
		return queryKeys;
	}

    public long getIdentifier() {
    	return identifier;
    }
}
