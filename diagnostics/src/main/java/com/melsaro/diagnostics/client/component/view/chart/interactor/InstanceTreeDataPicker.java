package com.melsaro.diagnostics.client.component.view.chart.interactor;

import com.melsaro.diagnostics.client.component.view.chart.data.InstanceTreeDataSet;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvChartDataPicker;
import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.data.IlvDataSet;

import java.util.Iterator;

/**
 * Picks points from the instance tree data sets.
 *
 */
public class InstanceTreeDataPicker {

    /** The chart used to pick data sets. */
    private IlvChart chart;

    /**
     * Constructor.
     *
     * @param chart the chart linked to the data picker.
     */
    public InstanceTreeDataPicker(final IlvChart chart) {
        this.chart = chart;
    }

    /**
     * Gets the instance tree display point closest to the pick position.
     *
     * @param picker the specified chart data picker
     *
     * @return the closest instance tree display point within twice the pick
     *         distance, or null if there is none.
     */
    public IlvDisplayPoint pickData(final IlvChartDataPicker picker) {
        IlvDisplayPoint treeSummaryDisplayPoint = null;

        final int xValue = picker.getPickX();
        final int yValue = picker.getPickY();
        // Tree points are searched within twice the pick distance, so the small markers are easier
        // to hit.
        double minDistance = 2 * picker.getPickDistance();

        IlvChartRenderer renderer;
        IlvDataSet dataSetArray[];
        IlvDataSet dataSet;
        IlvDisplayPoint currentDp;
        double distance;
        for (final Iterator iterator = chart.getRendererIterator(); iterator.hasNext();) {
            renderer = (IlvChartRenderer) iterator.next();
            dataSetArray = renderer.getDataSource().getDataSets();
            for (int dataSetIndex = 0; dataSetIndex < dataSetArray.length; dataSetIndex++) {
                dataSet = dataSetArray[dataSetIndex];
                if (dataSet instanceof InstanceTreeDataSet) {
                    // an instance tree data set holds its single point at index 0
                    currentDp = renderer.getDisplayPoint(dataSet, 0);
                    distance = picker.computeDistance(xValue, yValue, currentDp.getXCoord(), currentDp.getYCoord());
                    // With <=, on a tie the later renderer or data set wins.
                    if (distance <= minDistance) {
                        minDistance = distance;
                        treeSummaryDisplayPoint = currentDp;
                    }
                }
            }
        }

        return treeSummaryDisplayPoint;
    }
}
