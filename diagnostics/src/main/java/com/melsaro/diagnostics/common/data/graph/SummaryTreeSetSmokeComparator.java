/*
 * Orders summaries lexically by the string form of their paths. Summaries with equal path strings
 * compare as equal, so a sorted set keeps only one of them.
 */
package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;
import java.util.Comparator;

public class SummaryTreeSetSmokeComparator implements Comparator<Summary>, Serializable {
    @Override
    public int compare(final Summary o1, final Summary o2) {
        return o1.getPath().toString().compareTo(o2.getPath().toString());
    }
}
