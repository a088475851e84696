/*
 * Converts between the single-bit tree masks defined in PersistedRecord and Metric.Type values, in
 * both directions. Each of the eleven tree bits has exactly one matching type, so converting a
 * mask to a type and back returns the same mask. Anything else is rejected with
 * IllegalArgumentException rather than mapped to a default.
 */
package com.melsaro.diagnostics.common.data.graph;

/**
 * A class which abstracts the various (related) tree types which are valued
 * for instance nodes.
 *
 */
public class InstanceTreeType {

    /**
     * Accepts exactly one tree bit. For example, MIN_TREE_TYPE (1 << 1, i.e. 2) yields
     * Metric.Type.MIN. A combined mask such as AVG_TREE_TYPE | MIN_TREE_TYPE = 3, or 0, or
     * INSTANCE_TREE_TYPES matches no case and throws.
     */
    public static Metric.Type getTreeTypeForTreeMask(int subTreeMask) {
        Metric.Type retJsonSubtreeType;
        switch (subTreeMask) {
            case PersistedRecord.AVG_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.AVERAGE;
                break;
            case PersistedRecord.MIN_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.MIN;
                break;
            case PersistedRecord.MAX_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.MAX;
                break;
            case PersistedRecord.TAGGED_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.TAGGED_TREE;
                break;
            case PersistedRecord.SOAP_FAULT_RECEIVER_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.SOAP_FAULT_RECEIVER_TREE;
                break;
            case PersistedRecord.SOAP_FAULT_SENDER_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.SOAP_FAULT_SENDER_TREE;
                break;
            case PersistedRecord.SOAP_FAULT_VERSION_MISMATCH_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.SOAP_FAULT_VERSION_MISMATCH_TREE;
                break;
            case PersistedRecord.SOAP_FAULT_MUST_UNDERSTAND_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.SOAP_FAULT_MUST_UNDERSTAND_TREE;
                break;
            case PersistedRecord.SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE;
                break;
            case PersistedRecord.EXCEPTION_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.EXCEPTION_TREE;
                break;
            // USER_TREE_TYPE is the one bit whose type name differs; it maps to ON_DEMAND_TREE.
            case PersistedRecord.USER_TREE_TYPE:
                retJsonSubtreeType = Metric.Type.ON_DEMAND_TREE;
                break;
            // Bits at or above MAX_TREE_BIT, and any multi-bit mask, end up here.
            default:
                throw new IllegalArgumentException("Unknown tree type: " + subTreeMask);
        }
        return retJsonSubtreeType;
    }

    /**
     * Inverse of getTreeTypeForTreeMask. A Metric.Type with no tree bit throws, and a null
     * argument fails with NullPointerException when the enum switch runs.
     */
    public static int getTreeMaskForTreeType(Metric.Type treeType) {
        // This initial 0 is never returned: every path either assigns a tree bit or throws.
        int retSubtreeType = 0;
        switch (treeType) {
            case AVERAGE:
                retSubtreeType = PersistedRecord.AVG_TREE_TYPE;
                break;
            case MIN:
                retSubtreeType = PersistedRecord.MIN_TREE_TYPE;
                break;
            case MAX:
                retSubtreeType = PersistedRecord.MAX_TREE_TYPE;
                break;
            case TAGGED_TREE:
                retSubtreeType = PersistedRecord.TAGGED_TREE_TYPE;
                break;
            case EXCEPTION_TREE:
                retSubtreeType = PersistedRecord.EXCEPTION_TREE_TYPE;
                break;
            case SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE:
                retSubtreeType = PersistedRecord.SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE_TYPE;
                break;
            case SOAP_FAULT_MUST_UNDERSTAND_TREE:
                retSubtreeType = PersistedRecord.SOAP_FAULT_MUST_UNDERSTAND_TREE_TYPE;
                break;
            case SOAP_FAULT_SENDER_TREE:
                retSubtreeType = PersistedRecord.SOAP_FAULT_SENDER_TREE_TYPE;
                break;
            case SOAP_FAULT_RECEIVER_TREE:
                retSubtreeType = PersistedRecord.SOAP_FAULT_RECEIVER_TREE_TYPE;
                break;
            case SOAP_FAULT_VERSION_MISMATCH_TREE:
                retSubtreeType = PersistedRecord.SOAP_FAULT_VERSION_MISMATCH_TREE_TYPE;
                break;
            case ON_DEMAND_TREE:
                retSubtreeType = PersistedRecord.USER_TREE_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown tree type: " + treeType);
        }
        return retSubtreeType;
    }

}
