package com.melsaro.diagnostics.client.util;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;

import java.util.Comparator;

public abstract class SummaryComparators {

    /**
     * Returns a comparator that looks at the values for the Metric argument from the Summaries
     * to perform a sort.
     * 
     * @param metric - Value used to perform the sort
     * @return - The comparator to perform a sort with
     */
    public static Comparator<? super Summary> getSummaryComparator(final Metric metric) {
        return new Comparator<Summary>() {
            public int compare(Summary summary1, Summary summary2) {
                int ret;
                // Nulls sort after all non-null summaries; two nulls compare equal.
                if (null == summary1 && null == summary2)
                    ret = 0;
                else if (null == summary1)
                    ret = 1;
                else if (null == summary2)
                    ret = -1;
                else {
                    // A missing metric (IllegalArgumentException) or a NaN value counts as
                    // negative infinity, so such summaries sort last.
                    double val1 = Double.NEGATIVE_INFINITY;
                    double val2 = Double.NEGATIVE_INFINITY;

                    try {
                        Number value1 = summary1.getValueForMetric(metric);
                        if (!Double.isNaN(value1.doubleValue()))
                            val1 = value1.doubleValue();
                    } catch (IllegalArgumentException iae) {
                        // No value for the metric - continue on with a negative infinity value
                    }
                    try {
                        Number value2 = summary2.getValueForMetric(metric);
                        if (!Double.isNaN(value2.doubleValue()))
                            val2 = value2.doubleValue();
                    } catch (IllegalArgumentException iae) {
                        // No value for the metric - continue on with a negative infinity value
                    }
                    
                    // If the values are the same, use the items ID
                    if (val1 == val2) {
                        // Equal values fall back to unique-key hash codes so distinct summaries
                        // rarely tie; colliding hashes still give 0.
                        val1 = summary1.getUniqueKey().hashCode();
                        val2 = summary2.getUniqueKey().hashCode();
                    }
                    
                    // Descending order: the larger value comes first, e.g. 5.0 against 2.0 gives
                    // -1.
                    ret = -1;
                    if (val1 < val2)
                        ret = 1;
                    else if (val1 == val2)
                        ret = 0;
                }
                return ret;
            }
        };
    }
}
