package com.melsaro.diagnostics.client.component.view.chart.data;

import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Compares instance tree data sets.  The order defined is:  average, min, max, tagged tree
 *
 */
class InstanceTreeDataSetComparator implements Comparator<InstanceTreeDataSet> {

    /**
     * Contains the possible tree types in order that they should be compared.
     */
    private static final List<Metric.Type> COMPARATOR_LIST = new ArrayList<Metric.Type>(4);

    /** Fills the comparator list */
    static {
        // Create the ordering of which tree types to compare.
        COMPARATOR_LIST.add(Metric.Type.AVERAGE);
        COMPARATOR_LIST.add(Metric.Type.MIN);
        COMPARATOR_LIST.add(Metric.Type.MAX);
        COMPARATOR_LIST.add(Metric.Type.TAGGED_TREE);
    }

    /** {@inheritDoc} */
    public int compare(final InstanceTreeDataSet dataSetA, final InstanceTreeDataSet dataSetB) {
        // A type missing from the list gets index -1 and sorts before average.
        final int aIndex = InstanceTreeDataSetComparator.COMPARATOR_LIST.indexOf(dataSetA.getMetricType());
        final int bIndex = InstanceTreeDataSetComparator.COMPARATOR_LIST.indexOf(dataSetB.getMetricType());

        if (aIndex == bIndex) {
            return 0;
        }
        // The list order defines the result: average, then min, then max, then tagged tree.
        return (aIndex < bIndex) ? -1 : 1;
    }
}
