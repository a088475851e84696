package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.ChartComponentProperties;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.debuggingSupport.LocalDataSource;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.formatting.DiagnosticsTimeStepsDefinition;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MetricSummaryImpl;
import com.melsaro.diagnostics.common.data.graph.impl_oo.TrendImpl;
import com.melsaro.diagnostics.common.data.graph.node.GranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.data.IlvDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A chart control built from its component properties charts, for each graphed summary, the trend
 * its data handle delivers.
 */
public class ChartControlTest {

    private static final Metric AVERAGE_CALLS = Metric.getMetric(Metric.Type.AVERAGE,
            new Metric.Desc("Server", "calls", Metric.Units.COUNT));

    private ChartControl<MultiChartView, DiagnosticsFeatureState, ChartComponentProperties> control;
    private MultiChartView view;
    private final List<String> names = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();

    @Test
    public void chartsOneSeriesPerGraphedSummary() throws Exception {
        final MetricData heap = new MetricData(new Metric.Desc("Server", "heap", Metric.Units.COUNT), "jvm");
        final MetricData threads = new MetricData(new Metric.Desc("Server", "threads", Metric.Units.COUNT), "jvm");
        final EntityKey heapKey = new MetricSummaryImpl(heap).getUniqueKey();
        final EntityKey threadsKey = new MetricSummaryImpl(threads).getUniqueKey();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                List<EntityKey> keys = new ArrayList<EntityKey>();
                keys.add(heapKey);
                keys.add(threadsKey);
                build().addToGraph(keys);
            }
        });
        // the feature state tells its listeners on the event thread
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                deliver(heapKey, heap, new double[] {10, 20, 30});
                deliver(threadsKey, threads, new double[] {5, 6, 7});

                for (DiagnosticsChart chart : view.getChartList()) {
                    for (IlvChartRenderer renderer : chart.getRenderers()) {
                        for (IlvDataSet dataSet : renderer.getDataSource().getDataSets()) {
                            names.add(dataSet.getName());
                            StringBuffer points = new StringBuffer();
                            for (int i = 0; i < dataSet.getDataCount(); i++) {
                                points.append(dataSet.getYData(i)).append(' ');
                            }
                            values.add(dataSet.getName() + ": " + points.toString().trim());
                        }
                    }
                }
            }
        });

        assertEquals(1, view.getChartList().size());
        Collections.sort(names);
        Collections.sort(values);
        assertEquals("[heap, threads]", names.toString());
        assertEquals("[heap: 10.0 20.0 30.0, threads: 5.0 6.0 7.0]", values.toString());
    }

    @Test
    public void aLegendMadeAgainHasAnItemForEachChartedMetric() throws Exception {
        final MetricData heap = new MetricData(new Metric.Desc("Server", "heap", Metric.Units.COUNT), "jvm");
        final EntityKey heapKey = new MetricSummaryImpl(heap).getUniqueKey();
        final List<Integer> itemCounts = new ArrayList<Integer>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                build().addToGraph(Collections.singletonList(heapKey));
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                deliver(heapKey, heap, new double[] {10, 20, 30});
                DiagnosticsChart chart = view.getChartList().get(0);
                itemCounts.add(chart.getActualLegend().getComponentCount());
                // setting the view again makes a new legend over the metric already charted
                view.setInConciseView(false);
                itemCounts.add(chart.getActualLegend().getComponentCount());
            }
        });
        assertEquals("[1, 1]", itemCounts.toString());
    }

    @Test
    public void theChartedMetricsAreSavedWithTheScreen() throws Exception {
        DiagnosticsFeatureState state = new DiagnosticsFeatureState(new SolutionState(null, null), Target.METRICS, new XmlUtil(), null);
        // as the inspector's add-to-graph box adds a metric
        Set<Metric> metrics = state.getMetrics();
        metrics.add(AVERAGE_CALLS);
        state.setMetrics(metrics);
        String xml = state.toXML();
        assertTrue(xml, xml.contains("<string>calls</string>"));
    }

    private DiagnosticsFeatureState build() {
        IResourceManager resources = ResourceManager.getResourceManager(ResourceManagerKey.class);
        HashMap<String, String> ini = new HashMap<String, String>();
        ini.put("queryType", "metric");
        ini.put("chartTitle", "metrics.title");
        ChartComponentProperties props = new ChartComponentProperties(ini);

        DiagnosticsFeatureState state = new DiagnosticsFeatureState(new SolutionState(null, null), Target.METRICS, null, null);
        state.setMetrics(Collections.singleton(AVERAGE_CALLS));
        // five minutes of one-minute points
        state.setGranularity(new GranularityData("5m", 0, 5, 300000L, 60000L, false, 5, Calendar.MINUTE, false, -1));
        state.activate();
        LocalDataSource dataSource = new LocalDataSource();
        SummaryDataHandle handle = new DataHandleFactory(dataSource).createRootDataHandle(
                GroupBy.MERCURY_SYSTEM_GROUP_BY, null);
        NavigationContext navigation = new NavigationContext();
        view = new MultiChartView(resources, state, props, navigation, timeSteps(resources));
        control = new ChartControl<MultiChartView, DiagnosticsFeatureState, ChartComponentProperties>(
                props, state, view, handle, resources, navigation, dataSource);
        control.listenToFeatureState();
        // as the feature's standard view shows it
        view.setInConciseView(false);
        return state;
    }

    /** Time axis steps of the plain kind (the solutions' own formatters add named units). */
    private static TimeRangeFormatter timeSteps(final IResourceManager resources) {
        return new TimeRangeFormatter() {
            public DiagnosticsTimeStepsDefinition getNewTimeStepsDefinition() {
                return new DiagnosticsTimeStepsDefinition(resources) {
                };
            }

            public String getFormattedTime(long time, IGranularityData granularityData) {
                return Long.toString(time);
            }
        };
    }

    /** What the summary's trend data handle answers: one point a minute. */
    private void deliver(EntityKey key, MetricData data, double[] points) {
        TrendImpl trend = new TrendImpl(data, data, Metric.Type.AVERAGE, 60000L);
        long[] times = new long[points.length];
        for (int i = 0; i < points.length; i++) {
            times[i] = 1200000000000L + i * 60000L;
        }
        trend.add(times, points);
        control.getListenerForAggregationKeyAndMetric(key, AVERAGE_CALLS)
                .dataChanged(Collections.<Trend>singleton(trend), null);
    }
}
