/*
 * Stacks one or more DiagnosticsChart panels in a single column and spreads metrics across them,
 * so that axis-compatible line metrics share a chart and stacked-area metric types go to an empty
 * or new chart. Series, zoom, pan, selection, granularity and title calls fan out to every chart
 * in chartList, and each chart's events come back through its own DiagnosticsViewListener to this
 * view's listeners. chartList is the shared state behind all of this: build must run first,
 * because getChartsView seeds the first empty chart and addMetric and initDataRange read
 * chartList.get(0). When the feature state turns DISPOSED, the charts are detached and cleared.
 */
package com.melsaro.diagnostics.client.component.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.properties.ChartComponentProperties;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvDataInterval;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public class MultiChartView extends JPanel implements DiagnosticsView {
    /**
     * Charts in creation order. getChartsView lays them out in reverse, so the newest chart sits
     * at the top and chartList.get(0) sits at the bottom.
     */
    private final List<DiagnosticsChart> chartList;
    /**
     * Holds the relay listener registered on each chart, so that removeListener and disposal can
     * detach exactly that instance.
     */
    private final Map<DiagnosticsChart, DiagnosticsViewListener> listenerMap;
    private ColorManager.ColorMap colorMap;
    
    protected final ChartComponentProperties chartComponentProperties;
    protected final DiagnosticsFeatureState featureState;
    private final FeatureState.Listener featureStateListener;
    protected final IResourceManager resourceManager;
    protected final NavigationContext navigationContext;
    protected final TimeRangeFormatter timeRangeFormatter;  
    
    private final SwingEventListenable<DiagnosticsView.Listener> eventManager;
    
    /**
     * Set true by zoom and false by pan and resetZoom. addSeries reads it to decide whether a
     * newly filled chart must match the current zoomed range.
     */
    private boolean requiresScrollBar = false;
    private List<String> stackedAreaMetricTypes;
    private boolean isConcise;
    
    public MultiChartView(IResourceManager resourceManager, DiagnosticsFeatureState featureState,
                          ChartComponentProperties chartComponentProperties,
                          NavigationContext navigationContext,
                          TimeRangeFormatter timeRangeFormatter) {
        listenerMap = new HashMap<DiagnosticsChart, DiagnosticsViewListener>();
        chartList = new ArrayList<DiagnosticsChart>();
        
        this.resourceManager = resourceManager;
        this.featureState = featureState;
        this.chartComponentProperties = chartComponentProperties;
        this.navigationContext = navigationContext;
        this.timeRangeFormatter = timeRangeFormatter;        
        isConcise=false;

        String metricTypes = resourceManager.getString("stacked_area_chart_metric_types");
        // StringTokenizer skips empty tokens, so "a,,b" gives the two types "a" and "b". A metric
        // whose type key is in this list is drawn as a stacked area.
        StringTokenizer st = new StringTokenizer(metricTypes,",");
        stackedAreaMetricTypes = new ArrayList<String>();
        while(st.hasMoreTokens()){
        	stackedAreaMetricTypes.add(st.nextToken());
        }
        
        eventManager = createEventListenable();
        // The listener registered here stays until the feature state reports DISPOSED, and then it
        // removes itself.
        featureStateListener = createFeatureStateListener();
        featureState.addListener(featureStateListener);

        setOpaque(false);
        setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);           
    }
    
    public void setColorMap(ColorManager.ColorMap map) {
        colorMap = map;
    }    
    //the graphed metrics of all charts, in chart order
    public Set<Metric> getOrderedMetricList(){
    	// A LinkedHashSet keeps the first position at which a metric appears and drops any repeats
    	// across charts.
    	LinkedHashSet<Metric> metricSet = new LinkedHashSet<Metric>();
    	for(DiagnosticsChart chart: chartList){
    		metricSet.addAll(chart.graphedMetrics());
    	}
    	return metricSet;
    }
    
    
    /**
     * getChartsView creates the first, empty chart when none exist, which later calls that read
     * chartList.get(0) depend on.
     */
    public void build() {
        setLayout(new java.awt.BorderLayout());
        add(getChartsView());
    }
    
    public void setRequiresScrollBar(boolean value){
    	requiresScrollBar=value;
    }

    public void setInConciseView(boolean isConcise) {
    	// Stored so that charts created later by addMetric or getChartsView start in the same
    	// mode.
    	this.isConcise=isConcise;
        for (DiagnosticsChart chart : chartList) {
            chart.setInConciseView(isConcise);
        }
        
    }
    /**
     * Finds the chart that already holds the metric or places the metric through addMetric, then
     * either adds the series or pans it in the given direction.
     */
    public void addSeries(Trend trend, EntityKey summaryKey, ChartControl.Pan panDirection){
    	DiagnosticsChart chart = getChartForMetric(trend.getMetric());
        if (null == chart) {
            chart = addMetric(trend.getMetric());            
        }

        if ( panDirection==ChartControl.Pan.NONE) {
        	chart.addSeries(trend, summaryKey);
        	
        }
        else {
            chart.panSeries(trend, summaryKey, panDirection);
        }
        
        //when not panning, bring the chart's visible range in line with the zoom state or the first chart
        if(panDirection==ChartControl.Pan.NONE ){
        	// Example: when not zoomed but a scroll bar is needed, the first chart shows
        	// 1000..5000 and the offset is 200, the chart gets 1200..5200. With one chart and no
        	// zoom, nothing is changed.
        	if(featureState.isZoomed() && requiresScrollBar){
          	  chart.setZoom(featureState.getZoomStart(), featureState.getZoomEnd());
          }else if(requiresScrollBar && chartList.size()>1){
        	  DiagnosticsChart oldChart = chartList.get(0);

            chart.setZoom((long)oldChart.getXAxis().getVisibleMin()+featureState.getOffset(), (long)oldChart.getXAxis().getVisibleMax()+featureState.getOffset());
        	  
          }
       
        }
        
    }
    
    public void addSeries(Trend trend, EntityKey summaryKey) {
        addSeries(trend, summaryKey, ChartControl.Pan.NONE);
    }
    
    /**
     * Returns the chart that now graphs the metric. In order it tries the chart already holding
     * the metric, then a suitable existing chart, and then a new chart added to the layout.
     */
    public DiagnosticsChart addMetric(Metric metric) {
        DiagnosticsChart chart = null;
        DiagnosticsChart chartWithRoom = null;
        chart = getChartForMetric(metric);
        if (null == chart) {
        	//if metric type to be added is Stacked Area type, select for it now
        	boolean useStackedArea = stackedAreaMetricTypes.contains(metric.getType().getKey());
        	DiagnosticsChart.Type chartType = useStackedArea ? DiagnosticsChart.Type.STACKED_AREA : DiagnosticsChart.Type.LINE;
        	
        	//look for an empty chart, or one with a compatible or free axis
            for (DiagnosticsChart aChart : chartList) {
            	boolean addToExistingAxis = false;
            	
            	//make sure not to overwrite an established stacked area
        		if(chartWithRoom == null && aChart.graphedMetrics().isEmpty()){
        			aChart.resetChartType(chartType);
        			chartWithRoom = aChart;
        			break;
        		}
            	//if adding to a stacked area, prefer to add a new blank chart
                if (useStackedArea) {
                	continue;
                }
                // A line metric prefers a chart that already graphs an axis-compatible metric.
                for (Metric cur:aChart.graphedMetrics()) {
                	if (aChart.metricsAreAxisCompatible(metric, cur)) {
                		addToExistingAxis = true;
                		break;
                	}
               }
                boolean hasAvailableAxis = aChart.hasAvailableAxis(addToExistingAxis);
                if (hasAvailableAxis) {
                	// A compatible chart with room wins at once. Otherwise the first chart with a
                	// free axis is kept as a fallback while the loop looks further for a
                	// compatible one.
                	if(addToExistingAxis){
                		chartWithRoom = aChart;                    
                        break;
                	}
                    if (null == chartWithRoom) {
                    	chartWithRoom = aChart;
                    }
                    
                }
                
            }
           
            chart = chartWithRoom;
        }
        
        // Reached when no chart fits, which for a stacked-area metric means that no empty chart
        // existed.
        if (null == chart) {
            chart = getNewChart(metric);
            chart.setInConciseView(isConcise);
            // The new chart copies the current granularity and, on the next line, the first
            // chart's data range, so that its x axis lines up with the others.
            chart.setButtonStateForGranularity(featureState.getGranularity());
            
            //we know that there will always be an existing chart, just set the new chart to have the same data range
            IlvDataInterval baseRange = chartList.get(0).getXAxis().getDataRange();         
            
            chart.getXAxis().setDataRange(baseRange);
            chartList.add(chart);
            // The whole column is rebuilt so that the new chart appears, at the top because of the
            // reverse layout.
            removeAll();
            add(getChartsView());
           
        }
        // Whichever path picked the chart, the metric is registered with it here.
        chart.addMetric(metric);

        return chart;
    }
    
    public void removeSeries(List<EntityKey> seriesKeys, Metric metric) {
        // A metric that no chart holds is only logged at debug level, and nothing changes.
        DiagnosticsChart chart = getChartForMetric(metric);
        if (null != chart) {
            chart.removeSeries(seriesKeys, metric);
        }
        else {  
            Loggers.USER_INTERFACE.debug("attempting to remove a series for a non-existant metric from the chart " + metric.toString());
        }
    }

    public void removeMetric(Metric metric) {
        DiagnosticsChart chart = getChartForMetric(metric);
        if (null != chart) {
            chart.removeMetric(metric);
            // An emptied chart is disposed and dropped only when another chart remains, so the
            // view always keeps at least one chart. The last chart stays, empty, for addMetric to
            // reuse.
            if(chart.graphedMetrics().size()==0){
            	if(chartList.size()>1){
            		chart.dispose();
            		chartList.remove(chart);
            		removeAll();
                    add(getChartsView());
            	}
            }
        }
    }

    public void setSelectionDisplay(EntityKey selectedSeries) {
        for (DiagnosticsChart chart : chartList) {
            chart.setSelectionDisplay(selectedSeries);
        }
        
    }

    public void zoom(long startZoomDate, long endZoomDate) {
    	// Sets the flag so that charts filled later by addSeries adopt the zoomed range.
    	this.requiresScrollBar = true;
    	
        for (DiagnosticsChart chart : chartList) {
            chart.setZoom(startZoomDate, endZoomDate);
        }        
    }
    
    public void pan(long start, long end){
    	this.requiresScrollBar =  false;
    	for (DiagnosticsChart chart : chartList) {
    		chart.setPan(start, end);
    	}        
    }

    public void setButtonStateForGranularity(IGranularityData granularity) {
        for (DiagnosticsChart chart : chartList) {
            chart.setButtonStateForGranularity(granularity);
        }
    }   
    
    public void initDataRange(){
    	// Widens the first chart's data range to the full double span. Charts created later by
    	// addMetric copy this range.
    	if(chartList.get(0)!=null){
    		chartList.get(0).getXAxis().setDataRange(Double.MIN_VALUE, Double.MAX_VALUE);
    	}
    	
    }
    public void resetZoom() {
    	this.requiresScrollBar=false;
        for (DiagnosticsChart chart : chartList) {
            chart.resetZoom();
        }
    }

    public void setVisibleTimeRange(long min, long max){
    	for (DiagnosticsChart chart : chartList) {
            chart.setVisibleTimeRange(min, max);
        }
    }
    
    public void rebuildTitles() {
        for (DiagnosticsChart chart : chartList) {
            chart.buildTitle();
        }
    }
    
    // ==================== DiagnosticsView Interface Methods ====================
    
    public String getTitle() {
        return null;
    }
    
    // ==================== EventListenable<Listener> ====================
    
    public void addListener(Listener listener) {
        eventManager.addListener(listener);
    }
    
    public void removeListener(Listener listener) {
        // Every chart's relay listener is detached whatever listener is passed, so after this call
        // no chart forwards events to this view.
        for (DiagnosticsChart chart : chartList) {
            chart.removeListener(listenerMap.get(chart));
        }
        
        eventManager.removeListener(listener);
    }
 
    // ==================== View default implementation ====================
    
    public List<? extends DiagnosticsChart> getChartList() {
        return chartList;
    }
    
    /**
     * Returns the first chart in list order whose graphed metrics contain the metric, or null when
     * none does.
     */
    public DiagnosticsChart getChartForMetric(Metric metric) {
        DiagnosticsChart chart = null;
        for (DiagnosticsChart aChart : chartList) {
            if (aChart.graphedMetrics().contains(metric)) {
                chart = aChart;
                break;
            }
        }
        return chart;
    }
    
    private JPanel getChartsView() {
        // One column that fills the width and is at least 80dlu or the preferred width; every row
        // added below uses the same growing spec.
        FormLayout layout = new FormLayout("fill:max(80dlu;pref):grow");
        PanelBuilder builder = new PanelBuilder(layout);
        if (chartList.size() == 0) {
            DiagnosticsChart chart = getNewChart(null);
            chart.setInConciseView(isConcise);
            chartList.add(chart);
        }
        
        int listSize = chartList.size();
        // Every chart is given the first chart's preferred size, so all rows ask for the same
        // height.
        Dimension preferredSize = chartList.get(0).getPreferredSize();
        // Walks backwards. With three charts the rows are chart 2, gap, chart 1, gap, chart 0,
        // with no gap after the bottom chart.
        for (int i = listSize - 1; i >= 0; i--) {
        	builder.appendRow("fill:max(80dlu;pref):grow");
            DiagnosticsChart chart = chartList.get(i);
            chart.setPreferredSize(preferredSize);
            builder.add(chartList.get(i));
            builder.nextLine();
            
            if (0 != i) {
                builder.appendUnrelatedComponentsGapRow();
                builder.nextLine();
            }
        }
        
        JPanel panel = builder.getPanel();
        panel.setOpaque(false);
        
        return panel;
    }
    
    public String toXML() {
        return ViewXmlHelper.toXML("MultiChart");
    }
    
    // ==================== Misc Protected Methods ====================
    
    private DiagnosticsChart getNewChart(Metric metric) {
        DiagnosticsChart chart = createNewChart();
        DiagnosticsChart.Type chartType;
        //stacked area if the metric type is in the stackedAreaMetricTypes list
        if(metric!=null && stackedAreaMetricTypes.contains(metric.getType().getKey())){
        	chartType = DiagnosticsChart.Type.STACKED_AREA;
        }else{        
        	chartType = DiagnosticsChart.Type.LINE;
        }
        chart.initChart(chartType, colorMap);
        
        DiagnosticsViewListener viewListener = new DiagnosticsViewListener();
        chart.addListener(viewListener);
        listenerMap.put(chart, viewListener);

        return chart;
    }
    
    /**
     * Overridable factory. Each chart gets its own time steps definition from the formatter.
     */
    protected DiagnosticsChart createNewChart() {
        DiagnosticsChart chart = new DiagnosticsChart(
                                       resourceManager, featureState,
                                       chartComponentProperties,navigationContext,
                                       timeRangeFormatter.getNewTimeStepsDefinition());
        
        return chart;
    }
    
    // ==================== Listener Implementation ====================

    protected class DiagnosticsViewListener extends Listener.Adapter {
        public void viewDoubleClicked(Object key, MouseEvent clickEvent) {
            eventManager.getInputListener().viewDoubleClicked(key, clickEvent);
        }
        
        public void viewClicked(Object key, MouseEvent clickEvent) {
            eventManager.getInputListener().viewClicked(key, clickEvent);
        }
        
        public void viewZoomed(long start, long end, boolean force, IGranularityData currentGran) {
            eventManager.getInputListener().viewZoomed(start, end, force, currentGran);
        }
        
        public void viewPanned(long min, long max, ChartControl.Pan pan, IGranularityData currentGran) {
            eventManager.getInputListener().viewPanned(min, max, pan, currentGran);
        }
        
        public void viewZoomedOut(boolean force) {
            eventManager.getInputListener().viewZoomedOut(force);
        }
        
        public void seriesSelected(Object key) {
            eventManager.getInputListener().seriesSelected(key);
        }
    }
    
    // ==================== Model Listener Implementation ====================
    
    private FeatureState.Listener createFeatureStateListener() {
        FeatureState.Listener listener = new FeatureState.Listener.Adapter() {
            public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
                // Only DISPOSED is handled. Relays are detached before the lists are cleared,
                // because listenerMap is the only place they are kept, and then this listener
                // unregisters itself.
                if (FeatureState.Status.DISPOSED == newStatus) {
                	for(DiagnosticsChart chart: MultiChartView.this.chartList){
                		DiagnosticsViewListener listener = listenerMap.get(chart);
                		chart.removeListener(listener);
                	}
                	
                	chartList.clear();
                	listenerMap.clear();
                	
                	removeAll();               	
                	
                	featureState.removeListener(featureStateListener);
                }
            }            
        };
        
        return listener;
    }
    
    private SwingEventListenable<Listener> createEventListenable() {
        return new SwingEventListenable(Listener.class, 1);
    }
    

}
