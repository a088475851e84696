/*
 * Builds tooltip rows for a call-profile title on top of the shared feature tooltip builder. For
 * fragment nodes it adds an end-time row holding the profile's display date and a latency row
 * formatted as a microsecond average; tree data is formatted with formatTreeData.
 */
package com.melsaro.diagnostics.client.feature.callgraph;

import com.melsaro.diagnostics.client.feature.title.DiagnosticsFeatureTitleTooltipBuilder;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.LinkedHashMap;

/**
 * A builder for tooltips for the call flow profile.
 */
class CallProfileTitleTooltipBuilder extends DiagnosticsFeatureTitleTooltipBuilder {

	private static final String END_TIME_KEY = "chart.tool_tip.end_time";
	private static final String LATENCY_KEY = "instance_tree.tool_tip.metric_title";
	/**
	 * Built once and used only to format the fragment latency, as an AVERAGE metric in
	 * microseconds.
	 */
	private static final Metric LATENCY_METRIC = 
	    Metric.getMetric(Metric.Type.AVERAGE,
	                     new Metric.Desc("latency", "latency", Metric.Units.MICROSECONDS));


	CallProfileTitleTooltipBuilder(CallProfile callProfile, 
								   IResourceManager resourceManager,
								   TimeRangeFormatter timeRangeFormatter){
		super(callProfile, callProfile.getFeatureState(), resourceManager, timeRangeFormatter);
	}

	/**
	 * Append the {@link FragmentData} display date and latency to the tooltip
	 * 
	 * @see com.melsaro.diagnostics.client.feature.title.DiagnosticsFeatureTitleTooltipBuilder#appendRow(java.util.LinkedHashMap, com.melsaro.diagnostics.common.io.INodeData)
	 */
	protected void appendRow(LinkedHashMap<String, String> entryMap, INodeData data) {
		// Base rows come first, and LinkedHashMap keeps insertion order, so the end-time and
		// latency rows follow them; if a base row already used the same localized name, put
		// replaces its value but keeps its position.
		super.appendRow(entryMap, data);
        if(data instanceof FragmentData){
        	String endTimeName = resourceManager.getString(END_TIME_KEY);
        	// A null display date is stored as-is, since LinkedHashMap accepts null values.
        	String displayDate = ((CallProfile)feature).getDisplayDate();
        	entryMap.put(endTimeName, displayDate);
        	
        	String latencyName = resourceManager.getString(LATENCY_KEY);
        	// The value is read in microseconds and formatted with a microsecond average metric.
        	long latency = ((CallProfile)feature).getInstanceLatencyMicros();
        	// formatting is the formatter inherited from the base builder.
        	String formattedLatency = formatting.formatValue(latency, LATENCY_METRIC, true);
        	entryMap.put(latencyName, formattedLatency);
        }
    }
	
    /**
     * Same branching as the title text builder, but with no date suffix, because the tooltip
     * already shows the date as its own row.
     */
    protected String formatNode(INodeData data) {
        String formattedData;
        if (data instanceof TreeData) {
            formattedData = formatTreeData((TreeData)data);
        } else {
            formattedData= super.formatNode(data);
        }

        return formattedData;
    }
}
