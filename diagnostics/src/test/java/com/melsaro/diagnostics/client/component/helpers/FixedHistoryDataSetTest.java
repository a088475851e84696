package com.melsaro.diagnostics.client.component.helpers;

import static org.junit.Assert.assertEquals;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvDataInterval;

import org.junit.Before;
import org.junit.Test;

/**
 * A history series shown in a chart keeps only the points within its history length of the newest
 * point, and the chart's time axis follows what it keeps.
 */
public class FixedHistoryDataSetTest {

    private IlvChart chart;
    private FixedHistoryDataSet history;

    @Before
    public void setUp() {
        chart = new IlvChart();
        history = new FixedHistoryDataSet("heap", 300);
        chart.getDataSource().addDataSet(history);
    }

    @Test
    public void oldPointsLeaveTheChart() {
        history.addData(0, 1);
        history.addData(100, 2);
        history.addData(200, 3);
        history.addData(400, 4);

        // The newest x is 400, so points at or before 400 - 300 = 100 are dropped.
        assertEquals(2, history.getDataCount());
        assertEquals(200.0, history.getXData(0), 0.0);
        IlvDataInterval shown = chart.getXAxis().getDataRange();
        assertEquals(200.0, shown.getMin(), 0.0);
        assertEquals(400.0, shown.getMax(), 0.0);
    }

    @Test
    public void sameTimeUpdatesThePointInPlace() {
        history.addOrUpdateData(100, 1);
        history.addOrUpdateData(200, 2);
        history.addOrUpdateData(100, 5);

        assertEquals(2, history.getDataCount());
        assertEquals(5.0, history.getYData(0), 0.0);
    }

    @Test
    public void shorterHistoryCropsAtOnceAndNonPositiveIsIgnored() {
        history.addData(100, 1);
        history.addData(200, 2);
        history.addData(300, 3);

        history.setHistory(0);
        assertEquals(3, history.getDataCount());

        history.setHistory(150);
        assertEquals(2, history.getDataCount());
        assertEquals(200.0, chart.getXAxis().getDataMin(), 0.0);
    }
}
