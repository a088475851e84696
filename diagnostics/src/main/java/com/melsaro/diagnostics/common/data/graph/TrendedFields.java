/*
 * Defines two numbering schemes for the nine metric fields: array positions 0 to 8, and single-bit
 * flags where the flag for position i is 1 << i. It also defines masks that combine flags, and a
 * Helper that names one flag.
 */
package com.melsaro.diagnostics.common.data.graph;

/**
 * Constants useful when dealing with metric types. 
 * Define whether the value, count, average, min etc.
 */
public interface TrendedFields
{
    /**
     * Equals the count of index constants, 0 through 8.
     */
    public static final int FIELD_COUNT = 9;

    // Constants for indexes into the value array in Metric

    public static final int VALUE_FIELD_IDX          = 0;
    public static final int COUNT_FIELD_IDX          = 1;
    public static final int MIN_FIELD_IDX            = 2;
    public static final int MAX_FIELD_IDX            = 3;
    public static final int SUMOFSQUARES_FIELD_IDX   = 4;
    public static final int EXCEPTIONS_FIELD_IDX     = 5;
    public static final int TIMEOUTS_FIELD_IDX       = 6;
    public static final int TOTAL_CPU_FIELD_IDX      = 7;
    public static final int CPU_COUNT_FIELD_IDX      = 8;  

    
    // Field bit flags
    // Be sure to add to helper getFieldName() when you add a new one
    public static final int VALUE_FIELD          = 1;
    /**
     * Each flag is 1 shifted left by its field's index, so COUNT_FIELD_IDX 1 gives COUNT_FIELD 2.
     */
    public static final int COUNT_FIELD          = 1 << 1;
    public static final int MIN_FIELD            = 1 << 2;
    public static final int MAX_FIELD            = 1 << 3;
    public static final int SUMOFSQUARES_FIELD   = 1 << 4;
    public static final int EXCEPTIONS_FIELD     = 1 << 5;
    public static final int TIMEOUTS_FIELD       = 1 << 6;
    public static final int TOTAL_CPU_FIELD      = 1 << 7;
    public static final int CPU_COUNT_FIELD      = 1 << 8;
    
    /**
     * 511 is 2^9 - 1, which sets every one of the nine flag bits.
     */
    public static final int ALL_FIELDS           = 511;
    
    // fields that get trended at Layer level
    public static final int TRENDED_LAYER_FIELDS = VALUE_FIELD | COUNT_FIELD;
    
    /**
     * 15 sets the low four bits: VALUE, COUNT, MIN and MAX.
     */
    public static final int ALL_METRIC_FIELDS  = 15;    
    public static final int TRENDED_METRIC_FIELDS  = ALL_METRIC_FIELDS;
    
    public class Helper {
        /**
         * Matches exact single flags only, so a combined mask such as TRENDED_LAYER_FIELDS (3)
         * returns Unknown. Passing an index instead of a flag gives the wrong name:
         * COUNT_FIELD_IDX 1 returns Total.
         */
        public static String getFieldName(int field)
        {
            String ret;
            
            switch (field) 
            {
                case VALUE_FIELD:
                    ret = "Total";
                    break;
                case COUNT_FIELD:
                    ret = "Count";
                    break;
                case MIN_FIELD:
                    ret = "Min";
                    break;
                case MAX_FIELD:
                    ret = "Max";
                    break;
                case SUMOFSQUARES_FIELD:
                    ret = "Sum of Squares";
                    break;
                case EXCEPTIONS_FIELD:
                    ret = "Exceptions";
                    break;
                case TIMEOUTS_FIELD:
                    ret = "Timeouts";
                    break;
                case TOTAL_CPU_FIELD:
                    ret = "Total CPU Time";
                    break;
                case CPU_COUNT_FIELD:
                    ret = "CPU Count";
                    break;                                
                default:
                    ret = "Unknown";
                    break;
            }
            
            return ret;
        }
    }
}
