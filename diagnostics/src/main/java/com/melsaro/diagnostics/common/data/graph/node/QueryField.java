package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;

/**
 * A named field of a node data type that queries can match on. The flags say whether the field
 * takes part in the identity of the node ({@link #REQUIRED_FOR_EQUALITY}) and whether it is shown
 * to the user ({@link #DISPLAYABLE}). Plain fields compute their value in {@link #getValue}; the
 * {@link IdentifyingQueryField} reads it from the node identifier.
 */
public abstract class QueryField<T extends INodeData> implements NodeDataFieldMatcher.IValueGetter<T> {

    public static final int REQUIRED_FOR_EQUALITY = 0x1;
    public static final int DISPLAYABLE = 0x2;

    public static final String VENDOR_KEY = "vendor";
    public static final String CONN_STRING_KEY = "conn_string";
    public static final String COLLECTION_MAX_SIZE_KEY = "collection_max_size";
    public static final String COLLECTION_CONTAINED_TYPE_KEY = "collection_contained_type";
    public static final String J2EE_APP_CMDB_ID_KEY = "cmdb_id_j2eeapplication";

    private final String fieldName;
    private final long flags;

    /**
     * @param fieldName
     *            The query key of the field.
     * @param flags
     *            {@link #REQUIRED_FOR_EQUALITY} and/or {@link #DISPLAYABLE}.
     */
    public QueryField(String fieldName, long flags) {
        this.fieldName = fieldName;
        this.flags = flags;
    }

    public String getFieldName() {
        return fieldName;
    }

    public abstract String getValue(T nodeData, long pathKey);

    public boolean isRequiredForEquality() {
        return (flags & REQUIRED_FOR_EQUALITY) != 0;
    }

    public boolean isDisplayable() {
        return (flags & DISPLAYABLE) != 0;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        QueryField other = (QueryField) obj;
        return flags == other.flags && fieldName.equals(other.fieldName);
    }

    public int hashCode() {
        return fieldName.hashCode();
    }

    public String toString() {
        return fieldName;
    }

    /**
     * A field whose value is one of the values of the node identifier, the one at the given
     * identifier bit. Such a field is required for equality and displayable unless other flags are
     * given.
     */
    public static class IdentifyingQueryField<T extends INodeData> extends QueryField<T> {
        private final long identifierBit;

        public IdentifyingQueryField(String fieldName, long identifierBit) {
            this(fieldName, identifierBit, REQUIRED_FOR_EQUALITY | DISPLAYABLE);
        }

        public IdentifyingQueryField(String fieldName, long identifierBit, int flags) {
            super(fieldName, flags);
            this.identifierBit = identifierBit;
        }

        public long getIdentifierBit() {
            return identifierBit;
        }

        public String getValue(T nodeData, long pathKey) {
            return nodeData.getNodeIdentifier().getValue(identifierBit);
        }

        public boolean equals(Object obj) {
            return super.equals(obj) && identifierBit == ((IdentifyingQueryField) obj).identifierBit;
        }
    }
}
