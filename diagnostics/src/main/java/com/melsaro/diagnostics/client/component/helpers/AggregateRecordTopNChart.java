package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.appcritic.io.TopN;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.data.IlvDefaultDataSet;
import ilog.views.chart.data.IlvDefaultDataSource;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * Base class for "simple" TopNCharts (those which take a list of aggregate
 * record data to chart)
 */
public abstract class AggregateRecordTopNChart extends AbstractTopNChart implements TopN.ValueGetter {

    public AggregateRecordTopNChart(DataSource control, ExternalEnvironment external, String leftSideLabel, String rangeAxisLabel,
                                    JComponent rightSideLabel, SolutionNavigator solutionNavigator, IResourceManager resourceManager) {
        super(control, external, leftSideLabel, rangeAxisLabel, rightSideLabel, solutionNavigator, resourceManager);
    }

    /**
     * Update the list of objects being represented
     *
     * @param from an iterator of input objects
     */
    protected final void updateTopN(Iterator from) {
        TopN topN = new TopN();
        // Takes up to getTopNNumber() entries from the iterator, ranked by this object's getValue.
        setTopN(topN.getTopN(getTopNNumber(), true, from, this));
    }

    /**
     * This method builds the chart data set based on the entries in
     * topNList. Values in topNList must be of type IAggregateTimedRecord
     *
     * @param topNList the new input
     */
    protected final void setTopN(List topNList) {
        // An empty list goes to updateChartDataSource with a null source, which shows the no-data
        // label.
        if (topNList.size() > 0) {
            // Arrays are always getTopNNumber() long; this assumes the list never holds more than
            // N entries, or the surplus is left out of the chart.
            double[] series = new double[getTopNNumber()]; // <-- The y-values of the graph's data points
            String[] labels = new String[getTopNNumber()]; // <-- The labels associated with each y-value. i.e., the call path names

            // Sorts ascending by value and never returns 0, so equal values still get an order;
            // topNList must be mutable because it is both sorted and padded in place.
            Collections.sort(topNList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    IAggregateTimedRecord r1 = (IAggregateTimedRecord) o1;
                    IAggregateTimedRecord r2 = (IAggregateTimedRecord) o2;
                    if (getValue(r1) > getValue(r2)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });


            // pad list so we get N bars, no matter how many results come
            // back from the query
            String pad = new String();
            while (topNList.size() < getTopNNumber()) {
                // Padding goes at the front, the low end, so real records keep the last positions
                // and the chart always shows N bars.
                topNList.add(0, pad);
            }

            double maxValue = 0;
            for (int index = 0; index < getTopNNumber(); index++) {
                Object object = topNList.get(index);
                if (object instanceof IAggregateTimedRecord) {
                    IAggregateTimedRecord record = (IAggregateTimedRecord) object;
                    String name = getShortName(record.getData().getDisplayName());

                    series[index] = getValue(record);
                    labels[index] = shortenName(name);
                    maxValue = Math.max(maxValue, series[index]);

                } else {
                    // A NaN value leaves the padded slot without a visible bar, and its blank
                    // label keeps the category slot.
                    series[index] = Double.NaN;
                    labels[index] = " ";
                }
            }

            IlvDefaultDataSet dataSet = new IlvDefaultDataSet("Top N", series);
            dataSet.setDataLabels(labels);

            IlvDefaultDataSource dataSource = new IlvDefaultDataSource();
            dataSource.addDataSet(dataSet);

            // The padded list is passed along so that bar indices line up with list positions for
            // picks and tool tips.
            updateChartDataSource(dataSource, topNList, maxValue);
        } else {
            updateChartDataSource(null, topNList, 0);
        }

    }

    /**
     * Generates the tool tip text for the given method profile record.
     * Abstraction so we can do different response times.
     *
     * @param object the method profile Aggregate record
     * @return The tool tip, or null if the tool tips should be disabled.
     */
    protected String _generateToolTip(Object object) {
        if (object instanceof IAggregateTimedRecord) {
            IAggregateTimedRecord ar = (IAggregateTimedRecord) object;

            return ar.getData().getDisplayName();
        }

        // Returning null for a padding entry clears the tool tip.
        return null;
    }

    /*
     * virtual method that opens the given clicked object
     */
    protected void _chartMouseClicked(Object clicked) {
        if (clicked instanceof IAggregateTimedRecord) {
            IAggregateTimedRecord ar = (IAggregateTimedRecord) clicked;
            INode node = ar.getNode();
            if (node instanceof ITreeNode) {
                solutionNavigator.openProfileFor((ITreeNode) node, false);
            }
        }
    }

    public double getValue(IAggregateTimedRecord record) {
        // Average time per call, with total time divided by 1000.0; a count of 0 gives NaN or
        // Infinity rather than an exception.
        return record.getTotalTime() / 1000.0 / record.getCount();
    }
}
