package com.melsaro.diagnostics.common.data.graph;

/**
 * Interface for a method of retrieving the persisted fields of a particular
 * object.
 */
public interface PersistedRecord extends TrendedFields {
    /**
     * The tree types.
     */
    int AVG_TREE_TYPE = (1 << 0);
    /**
     * Each tree type occupies its own bit, so types can be combined into masks such as
     * INSTANCE_TREE_TYPES.
     */
    int MIN_TREE_TYPE = (1 << 1);
    int MAX_TREE_TYPE = (1 << 2);
    int TAGGED_TREE_TYPE = (1 << 3);

    int SOAP_FAULT_RECEIVER_TREE_TYPE = (1 << 4);
    int SOAP_FAULT_SENDER_TREE_TYPE = (1 << 5);
    int SOAP_FAULT_VERSION_MISMATCH_TREE_TYPE = (1 << 6);
    int SOAP_FAULT_MUST_UNDERSTAND_TREE_TYPE = (1 << 7);
    int SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE_TYPE = (1 << 8);

    int EXCEPTION_TREE_TYPE = (1 << 9);

    int USER_TREE_TYPE = (1 << 10);

    /**
     * This is one past the highest bit in use (USER_TREE_TYPE is bit 10); a new tree type must
     * take bit 11 and raise this value.
     */
    int MAX_TREE_BIT = 11;

    /**
     * Field bitmasks aggregated by sum, min and max respectively.
     */
    int SUM_FUNCTION_FIELDS = 0x1f3;
    /**
     * These masks must not overlap: aggregateField tests SUM first, then MIN, then MAX, so a field
     * bit set in SUM would never reach the MIN or MAX branch.
     */
    int MIN_FUNCTION_FIELDS = 4;
    int MAX_FUNCTION_FIELDS = 8;

    int INSTANCE_TREE_TYPES =
            PersistedRecord.AVG_TREE_TYPE
                    | PersistedRecord.MIN_TREE_TYPE
                    | PersistedRecord.MAX_TREE_TYPE
                    | PersistedRecord.TAGGED_TREE_TYPE
                    | PersistedRecord.SOAP_FAULT_RECEIVER_TREE_TYPE
                    | PersistedRecord.SOAP_FAULT_SENDER_TREE_TYPE
                    | PersistedRecord.SOAP_FAULT_VERSION_MISMATCH_TREE_TYPE
                    | PersistedRecord.SOAP_FAULT_MUST_UNDERSTAND_TREE_TYPE
                    | PersistedRecord.SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE_TYPE
                    | PersistedRecord.EXCEPTION_TREE_TYPE
                    | PersistedRecord.USER_TREE_TYPE;

    /**
     * Retrieve a bitmask field indicating which fields this
     * particular object has.
     *
     * @return bitmask indicating the persisted statistics
     */
    int getPersistedFields();

    /**
     * Retrieve a bitmask field indicating which fields of this
     * particular object has trended fields associated
     * with it.
     *
     * @return bitmask indicating the persisted statistics
     */
    int getTrendedPersistedFields();

    /**
     * Retrieve the value of a particular field.
     *
     * @return the value of the field specified
     */
    double getPersistedFieldValue(int field);

    /**
     * Retrieve the trend over various time periods
     * of the field passed in.
     *
     * @return the trended value of the field specified
     *         or an empty array if no trends are present.
     */
    double[] getPersistedTrend(int field);

    short getPersistedRecordId();

    /**
     * Helper class for accessing the aggregation function for each of the
     * various elements contained within this one.
     */
    static public class PersistedFunctions {
        static public double aggregateField(
                final int field,
                final double field1,
                final double field2) {
            // Double.NaN is treated like a missing value: the other value is returned unchanged.
            if (Double.isNaN(field1)) {
                return field2;
            }
            if (Double.isNaN(field2)) {
                return field1;
            }

            // A field passed with bits from several groups picks the first group that matches. A
            // field in no group (for example 0) throws IllegalArgumentException.
            if ((field & SUM_FUNCTION_FIELDS) != 0) {
                return field1 + field2;
            } else if ((field & MIN_FUNCTION_FIELDS) != 0) {
                return Math.min(field1, field2);
            } else if ((field & MAX_FUNCTION_FIELDS) != 0) {
                return Math.max(field1, field2);
            } else {
                throw new IllegalArgumentException(
                        "No known aggregation function exists for field " + field);
            }
        }
    }
}
