/*
 * Draws the history of the collections selected in the list, one line per collection, with a
 * vertical title label beside it. setData replaces all data sets on each call and builds each
 * series from CollectionStats.iterateHistory. The growth series also reads the model's last
 * baseline time to drop older points. The type byte chooses the series: 1 plots size and 2 plots
 * growth, matching TopNType in CollectionsPanel.
 */
package com.melsaro.diagnostics.client.feature.collections;

import com.melsaro.diagnostics.client.component.chart.ProfilerLineChart;
import com.melsaro.diagnostics.client.gui.swing.VerticalLabelUI;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvLegend;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;

class CollectionsChart extends JPanel {

    private final IResourceManager resourceManager;
    private final CollectionsModel collections;
    private final IlvChart chart;
    private final JLabel chartLabel;

    public CollectionsChart(IResourceManager resourceManager, CollectionsModel collections) {
        this.resourceManager = resourceManager;
        this.collections = collections;

        setLayout(new BorderLayout());
        setOpaque(false);

        // Chart
        chart = new ProfilerLineChart(resourceManager);
        chart.getChartArea().setLeftMargin(60);
        chart.getChartArea().setRightMargin(35);

        IlvLegend legend = new IlvLegend();
        legend.setBackground(ColorsAndBorders.getAsTransparent(Color.white, 0));
        legend.setFloating(true);
        legend.setFollowChartResize(true);
        legend.setSymbolSize(new Dimension(5, 5));
        chart.addLegend(legend, "South_Bottom");

        // The title starts as the size label, and setData switches it to match the type shown.
        chartLabel = new JLabel(resourceManager.getString("profiler.collections.topn_by_size"), Icons.COLLECTIONS, JLabel.CENTER);
        chartLabel.setUI(new VerticalLabelUI(false));
        chartLabel.setFont(ColorsAndBorders.HEADING_FONT);
        add(chartLabel, BorderLayout.WEST);
        add(chart, BorderLayout.CENTER);
    }

    /**
     * Any other type leaves the title unchanged and adds an empty data set for each collection.
     */
    public void setData(final CollectionStats[] hcs, final byte type) {
        SwingThreader.callInSwingThread(new SwingRunnable() {
            protected void doSwingWork() {
                //set the chart title
                switch (type) {
                    case 1:
                        chartLabel.setText(resourceManager.getString("profiler.collections.topn_by_size"));
                        break;

                    case 2:
                        chartLabel.setText(resourceManager.getString("profiler.collections.topn_by_growth"));
                        break;

                }
                IlvDataSource ds = chart.getDataSource();
                // Clears every existing series first, so deselected collections disappear from the
                // chart.
                ds.setDataSets(null);

                for (int i = 0; i < hcs.length; i++) {
                    // Each series is named after its collection class for the legend, so two
                    // collections of the same class get the same name.
                    IlvDataSet data = new IlvDefaultDataSet(hcs[i].lastSample.collectionClass);
                    boolean first = true;
                    for (Iterator it = hcs[i].iterateHistory(); it.hasNext();) {
                        CollectionStats.HistoryEntry e = (CollectionStats.HistoryEntry) it.next();
                        long time = e.date.getTime();
                        switch (type) {
                            case 1:
                                // A zero point one millisecond before the first entry makes the
                                // line rise from zero. For example, a first entry at 5000 with
                                // size 800 gives points (4999, 0) and (5000, 800).
                                if (first) {
                                    //we add this value to start with a zero line
                                    data.addData(time - 1, 0);
                                    first = false;
                                }
                                data.addData(time, e.size);
                                break;

                            case 2:
                                //only add points if they are >= the last baseline time
                                if (time >= collections.getLastBaseline()) {
                                    if (first) {
                                        //we add this value to start with a zero line
                                        if (collections.getLastBaseline() > 0)
                                            data.addData(collections.getLastBaseline() - 1, 0);
                                        else
                                            data.addData(time - 1, 0);
                                        first = false;
                                    }
                                    data.addData(time, e.growth);
                                }
                                break;

                        }
                    }
                    ds.addDataSet(data);
                }
            }
        });
    }

    public void dispose() {
        // Releases the scalable font manager tied to this chart; CollectionsPanel.dispose calls
        // this.
        if (chart != null) {
            IlvScalableFontManager fontManager = IlvScalableFontManager.getFontManager(chart);
            fontManager.dispose();
        }
    }
}
