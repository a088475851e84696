/*
 * Builds a one-line feature title from the target, an optional top-N phrase, an optional time
 * range and a context phrase listing the selected nodes. The base class supplies the pieces; this
 * class wraps the time range in a text-specific pattern and picks one of four title patterns by
 * which optional parts are present. Context nodes are rendered through per-class resource
 * patterns, so a node type with no pattern is left out.
 */
package com.melsaro.diagnostics.client.feature.title;

import com.melsaro.diagnostics.client.data.graph.CustomGranularityData;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class DiagnosticsFeatureTitleTextBuilder
	extends AbstractDiagnosticsFeatureTitleBuilder implements FeatureTitleTextBuilder {

	/**
	 * Second-level patterns that wrap the already formatted time range for inline title text.
	 */
	private static final String TIME_RANGE_TEXT_PATTERN_KEY = "feature_title.title.text.time_range.pattern";	/*$NON-NLS-1$*/
	private static final String CUSTOM_TIME_RANGE_TEXT_PATTERN_KEY = "feature_title.title.text.time_range.custom.pattern";	/*$NON-NLS-1$*/

	private static final String CONTEXT_PATTERN_KEY = "feature_title.context.pattern";	/*$NON-NLS-1$*/
	
	private static final String TITLE_WITH_TOP_N_AND_TIME_RANGE_PATTERN_KEY =
		"feature_title.title.with_top_N_and_time_range.pattern";	/*$NON-NLS-1$*/
	private static final String TITLE_WITH_TOP_N_NO_TIME_RANGE_PATTERN_KEY =
		"feature_title.title.with_top_N_no_time_range.pattern";	/*$NON-NLS-1$*/
	private static final String TITLE_NO_TOP_N_WITH_TIME_RANGE_PATTERN_KEY =
		"feature_title.title.no_top_N_with_time_range.pattern";	/*$NON-NLS-1$*/
	private static final String TITLE_NO_TOP_N_NO_TIME_RANGE_PATTERN_KEY =
		"feature_title.title.no_top_N_no_time_range.pattern";	/*$NON-NLS-1$*/
	
	public DiagnosticsFeatureTitleTextBuilder( Feature feature, DiagnosticsFeatureState featureState,
        IResourceManager resourceManager, TimeRangeFormatter timeRangeFormatter ) {
        super( feature, featureState, resourceManager, timeRangeFormatter );
    }

	public String buildText() {
		final String target = buildTarget();
		final String topN = buildTopN();
		final String timeRange = buildTimeRange();
		final String formattedTimeRange;
		final IGranularityData granularityData = getGranularityData();
		// The branches mirror those in buildTimeRange, so a null granularity leaves both timeRange
		// and formattedTimeRange null.
		if ( granularityData instanceof CustomGranularityData ) {
			formattedTimeRange = resourceManager.getFormattedString(
				CUSTOM_TIME_RANGE_TEXT_PATTERN_KEY,
				new String[] {
					timeRange
				});
		} else if ( granularityData != null ) {
			formattedTimeRange = resourceManager.getFormattedString(
				TIME_RANGE_TEXT_PATTERN_KEY,
				new String[] {
					timeRange
				});
		} else {
			formattedTimeRange = null;
		}
		String context = buildContext();
		
		final String titleText;
    	// Presence of top-N and time range chooses the pattern; context is always passed, possibly
    	// as an empty string.
    	if ( topN != null ) {
    		if ( timeRange != null ) {
    		    titleText = resourceManager.getFormattedString( TITLE_WITH_TOP_N_AND_TIME_RANGE_PATTERN_KEY,
    		        new String[] {
    		            target,
						context,
    		            topN,
    		            formattedTimeRange
    		        });
    		} else {
    		    titleText = resourceManager.getFormattedString( TITLE_WITH_TOP_N_NO_TIME_RANGE_PATTERN_KEY,
    		        new String[] {
    		            target,
						context,
    		            topN
    		        });
    		}
    	} else {
    		if ( timeRange != null ) {
    		    titleText = resourceManager.getFormattedString( TITLE_NO_TOP_N_WITH_TIME_RANGE_PATTERN_KEY,
    		        new String[] {
    		            target,
						context,
    		            formattedTimeRange
    		        });
    		} else {
    		    titleText = resourceManager.getFormattedString( TITLE_NO_TOP_N_NO_TIME_RANGE_PATTERN_KEY,
    		        new String[] {
    		            target,
    		        	context
    		        });
    		}
    	}		
    	// Falls back to the bare target when the chosen pattern yields null.
    	return ( titleText == null ) ? target : titleText;
	}

	/**
	 * Concatenates formatted nodes other than layers and probe groups in list order with no
	 * separator, then appends the probe group last. The trimmed result is wrapped in the context
	 * pattern; an empty string is returned when nothing was formatted or the pattern yields null.
	 */
	protected String buildContext() {

		StringBuffer contextBuf = new StringBuffer();
		for ( INodeData data : getFeatureDataContext().getNodeDataList() ) {
			if ( !( data instanceof LayerData ) && !( data instanceof ProbeGroupData ) ) {
				String formattedNode = formatNode( data );
				if ( formattedNode != null ) {
					contextBuf.append( formattedNode );
				}
			}
		}
		String formattedProbeGroupNode = formatNode( getProbeGroup() );
		if ( formattedProbeGroupNode != null ) {
			contextBuf.append( formattedProbeGroupNode );
		}

		String context = contextBuf.toString().trim();
		if ( context.length() > 0 ) {
			String formattedContext = resourceManager.
				getFormattedString( CONTEXT_PATTERN_KEY, new String[] { context } );
			if ( formattedContext != null ) {
				return formattedContext;
			}
		}
		return "";	/*$NON-NLS-1$*/
	}
	
    /**
     * Looks up a pattern keyed by the node's class name as given by ReflectionHelper and fills it
     * with the display name. Returns null for a null node, for the ALL_PROBE_GROUPS sentinel or
     * for a class without a pattern, and buildContext then skips it.
     */
    protected String formatNode( INodeData data ) {
    	if ( data != null && !data.equals( DiagnosticsFeatureState.ALL_PROBE_GROUPS ) ) {
    		String formattedNode = null;
			String resourceKey = "feature_title." +	/*$NON-NLS-1$*/
				ReflectionHelper.getClassName( data.getClass() ) + ".pattern";	/*$NON-NLS-1$*/
			if ( resourceManager.getString( resourceKey ) != null ) {
	    		formattedNode = resourceManager.getFormattedString( resourceKey,
					new String[] { data.getDisplayName() } );
			}
	    	return formattedNode;
		}
		return null;
    }
    
}
