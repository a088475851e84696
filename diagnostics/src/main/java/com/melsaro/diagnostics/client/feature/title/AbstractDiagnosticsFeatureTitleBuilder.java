/*
 * Shared base for building a feature's title text and tooltip from its feature state: it reads
 * sorting metric, top-N count, probe group, granularity and zoom interval from
 * DiagnosticsFeatureState and formats them through resource-bundle patterns. Subclasses combine
 * buildTarget, buildTopN and buildTimeRange, and the last two return null when their part does not
 * apply. State is read afresh on each call, so a title reflects the state at the moment it is
 * built.
 */
package com.melsaro.diagnostics.client.feature.title;

import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.data.graph.CustomGranularityData;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureDataContext;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

abstract class AbstractDiagnosticsFeatureTitleBuilder {

    /**
     * Resource keys for localized message patterns; the array passed with each key fills its
     * placeholders in order.
     */
    private static final String LAYERS_PATTERN_KEY = "feature_title.LayerData.pattern";	/*$NON-NLS-1$*/
    private static final String TOP_N_PATTERN_KEY = "feature_title.topN.pattern";	/*$NON-NLS-1$*/

    private static final String TIME_RANGE_PATTERN_KEY = "feature_title.title.time_range.pattern";	/*$NON-NLS-1$*/
    private static final String CUSTOM_TIME_RANGE_PATTERN_KEY = "feature_title.title.time_range.custom.pattern";	/*$NON-NLS-1$*/

    private static final String INSTANCE_KEY = "call_profile.instance";	/*$NON-NLS-1$*/
    
    protected final Feature feature;
    protected final DiagnosticsFeatureState featureState;
    protected final IResourceManager resourceManager;
    private final TimeRangeFormatter timeRangeFormatter;
    protected final Formatting formatting;

    protected AbstractDiagnosticsFeatureTitleBuilder( Feature feature, DiagnosticsFeatureState featureState,
        IResourceManager resourceManager, TimeRangeFormatter timeRangeFormatter ) {
        this.feature = feature;
        this.featureState = featureState;
        this.resourceManager = resourceManager;
        this.formatting = new Formatting( new PropertiesUtil(), resourceManager );
        this.timeRangeFormatter = timeRangeFormatter;
    }

    protected final FeatureDataContext getFeatureDataContext() {
        return featureState.getFeatureDataContext();
    }
    
    /**
     * Returns an empty string when no sorting metric is set, which buildTopN treats as having no
     * top-N part.
     */
    protected final String getSortBy() {
    	Metric sortingMetric = featureState.getSortingMetric();
        return sortingMetric == null ? "" :	/*$NON-NLS-1$*/
        		formatting.getMetricLabel( sortingMetric );
    }
    
    protected final Integer getGraphTopN() {
        return featureState.getGraphTopN();
    }

    /**
     * A missing probe group becomes the ALL_PROBE_GROUPS sentinel, so callers never see null and
     * compare against that sentinel to hide the default.
     */
    protected final ProbeGroupData getProbeGroup() {
        ProbeGroupData probeGroupData = featureState.getProbeGroup();
        if ( probeGroupData == null ) {
        	probeGroupData = DiagnosticsFeatureState.ALL_PROBE_GROUPS;
        }
        return probeGroupData;
    }
    
    protected final IGranularityData getGranularityData() {
    	return featureState.getGranularity();
    }

    /**
     * Prefers the state's explicit interval; otherwise builds one from the zoom bounds, e.g. zoom
     * 1000 to 5000 gives DataInterval(1000, 5000). If either bound is negative there is no
     * interval and IllegalStateException is thrown, so callers should only ask when a range is
     * known.
     */
    protected final DataInterval getDataInterval() {
    	DataInterval dataInterval = featureState.getDataInterval();
    	if ( dataInterval == null ) {
    		long startTime = featureState.getZoomStart();
    		long endTime = featureState.getZoomEnd();
    		if ( startTime >= 0 && endTime >= 0 ) {
    			dataInterval = new DataInterval( startTime, endTime );
    		} else {
    			throw new IllegalStateException();
    		}
    	}
    	return dataInterval;
    }
        
    /**
     * With layers, the target fills the layers pattern with the layer path and the feature's short
     * title; without layers, the short title alone is used.
     */
    protected final String buildTarget() {
    	final String layers = buildLayers();
        final String target;
    	if ( layers.length() > 0 ) {
    		target = resourceManager.getFormattedString( LAYERS_PATTERN_KEY,
               new String[] {
                   	layers,
                   	feature.getDescription().getShortTitle()
               });
    	} else {
        	target = feature.getDescription().getShortTitle();
    	}
    	return target;
    }

    /**
     * Joins the display names of the leading LayerData nodes with a slash and stops at the first
     * node of another type, e.g. nodes Web, DB, a probe group, then Cache give Web/DB. Returns an
     * empty string when the list does not start with a layer.
     */
    private String buildLayers() {
    	StringBuffer layerBuf = new StringBuffer();
    	for ( INodeData data : getFeatureDataContext().getNodeDataList() ) {
    		if ( data instanceof LayerData ) {
    			if ( layerBuf.length() > 0 ) {
    				layerBuf.append( "/" );	/*$NON-NLS-1$*/
    			}
    			layerBuf.append( data.getDisplayName() );
    		} else {
    			break;
    		}
    	}
    	return layerBuf.toString();
    }

    /**
     * Yields a top-N phrase only when a sort metric is set and a top-N count exists that is not
     * CUSTOM_TOP_N, e.g. count 10 sorted by a metric labeled Latency fills the pattern with 10 and
     * Latency; otherwise null.
     */
    protected final String buildTopN(){
    	final String topN;
    	final String sortBy = getSortBy();
    	if ( sortBy != null && sortBy.length() != 0 ) {
	    	Integer graphTopN = getGraphTopN();
	    	if ( graphTopN != null &&
	    		!graphTopN.equals( TopNControl.CUSTOM_TOP_N ) ) {
	    	    topN = resourceManager.getFormattedString( TOP_N_PATTERN_KEY,
	               	new String[] {
	                	graphTopN.toString(),
	                   	sortBy
	            });
	        } else {
	        	topN = null;
	        }
    	} else {
    		topN = null;
    	}
    	return topN;
    }
    
    /**
     * Custom granularity shows explicit start and end times taken from getDataInterval, which
     * throws when neither an interval nor valid zoom bounds exist. Any other granularity shows its
     * granularity name, and no granularity yields null.
     */
    protected final String buildTimeRange() {
    	final String formattedTimeRange;
    	IGranularityData granularityData = getGranularityData();
    	if ( granularityData instanceof CustomGranularityData ) {
	    	final String formattedStartTime = timeRangeFormatter.
    			getFormattedTime( getDataInterval().getDataStartTime(), granularityData );
	    	final String formattedEndTime = timeRangeFormatter.
    			getFormattedTime( getDataInterval().getDataEndTime(), granularityData );
	    	formattedTimeRange = resourceManager.getFormattedString(
	    		CUSTOM_TIME_RANGE_PATTERN_KEY,
	    		new String[] {
	    			formattedStartTime,
	    			formattedEndTime
	       		});
    	} else if ( granularityData != null ) {
	    	final String granularity = ClientStringUtil.toGranularityString( granularityData );
	    	formattedTimeRange = resourceManager.getFormattedString(
	    		TIME_RANGE_PATTERN_KEY,
	    		new String[] {
	    			granularity
	    		});
    	} else {
    		formattedTimeRange = null;
    	}
    	return formattedTimeRange;
    }

    /**
     * Starts from the plain instance label and, for a typed tree other than TAGGED_TREE, prefixes
     * the descriptor stored under instance_tree plus the type's key, separated by a space.
     */
    protected String formatTreeData( TreeData data ) {
        String formattedData = resourceManager.getString( INSTANCE_KEY );
        Metric.Type metricType = data.getType();
        if ( metricType != null && !metricType.equals( Metric.Type.TAGGED_TREE ) ) {
            String metricDescriptor = resourceManager.getString( "instance_tree." + metricType.getKey() );	/*$NON-NLS-1$*/
            formattedData = metricDescriptor + " " + formattedData;	/*$NON-NLS-1$*/
        }    
        return formattedData;
    }
}
