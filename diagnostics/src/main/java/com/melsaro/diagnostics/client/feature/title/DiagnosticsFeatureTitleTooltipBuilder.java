/*
 * Builds a feature tooltip as a header plus labeled rows: the target is the header, and an
 * insertion-ordered map collects the top-N, time-range and context rows in that order before
 * ToolTipBuilder renders them. Rows whose value or label is missing are left out.
 */
package com.melsaro.diagnostics.client.feature.title;

import com.melsaro.diagnostics.client.component.view.ToolTipBuilder;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.LinkedHashMap;

public class DiagnosticsFeatureTitleTooltipBuilder
	extends AbstractDiagnosticsFeatureTitleBuilder implements FeatureTitleTooltipBuilder {

	private static final String TOP_N_KEY = "top_n.title";	/*$NON-NLS-1$*/
	private static final String TIME_RANGE_KEY = "time_range.title";	/*$NON-NLS-1$*/
	
    public DiagnosticsFeatureTitleTooltipBuilder( Feature feature, DiagnosticsFeatureState featureState,
        IResourceManager resourceManager, TimeRangeFormatter timeRangeFormatter  ) {
        super( feature, featureState, resourceManager, timeRangeFormatter );
    }

    public String buildTooltip() {
    	String header = buildTarget();
    	// LinkedHashMap keeps rows in insertion order; a second row with the same label replaces
    	// the first value but keeps its position.
    	LinkedHashMap<String, String> entryMap = new LinkedHashMap<>();
    	buildTopN( entryMap );
    	buildTimeRange( entryMap );
    	buildContext( entryMap );
		return ToolTipBuilder.buildToolTip( header, entryMap );
    }
    
    protected void buildTopN( LinkedHashMap<String, String> entryMap ) {
    	String topN = buildTopN();
    	if ( topN != null ) {
	    	entryMap.put(
	    		resourceManager.getString( TOP_N_KEY ) + ":",	/*$NON-NLS-1$*/
	    		topN );
    	}
    }

    protected void buildTimeRange( LinkedHashMap<String, String> entryMap ) {
    	String timeRange = buildTimeRange();
    	if ( timeRange != null ) {
	    	entryMap.put(
	    		resourceManager.getString( TIME_RANGE_KEY ) + ":",	/*$NON-NLS-1$*/
	    		timeRange );
    	}
    }
    
    /**
     * Adds a row for each context node that is neither a layer nor a probe group, then one for the
     * selected probe group unless it is the ALL_PROBE_GROUPS sentinel.
     */
    protected void buildContext( LinkedHashMap<String, String> entryMap ) {

		for ( INodeData data : getFeatureDataContext().getNodeDataList() ) {
			if ( !( data instanceof ProbeGroupData ) && !( data instanceof LayerData ) ) {
		    	appendRow( entryMap, data );
			}
		}
		final ProbeGroupData probeGroupData = getProbeGroup();
		if ( probeGroupData != null && !probeGroupData.equals( DiagnosticsFeatureState.ALL_PROBE_GROUPS ) ) {
			appendRow( entryMap, probeGroupData );
		}
	}
    
    /**
     * The label is a resource keyed by the node's class name, followed by a colon; node types
     * without a label resource get no row.
     */
    protected void appendRow( LinkedHashMap<String, String> entryMap, INodeData data ) {
		String resourceKey = "feature_title.tooltip." +	/*$NON-NLS-1$*/
			ReflectionHelper.getClassName( data.getClass() );
		String formattedNodeName = resourceManager.getString( resourceKey );
		if ( formattedNodeName != null ) {
			entryMap.put( formattedNodeName + ":", formatNode(data) );	/*$NON-NLS-1$*/
			
		}
    }
    
    /**
     * Tooltips show the raw display name, without the per-class patterns the text builder uses.
     */
    protected String formatNode( INodeData data ) {
        return data.getDisplayName();
    }
}
