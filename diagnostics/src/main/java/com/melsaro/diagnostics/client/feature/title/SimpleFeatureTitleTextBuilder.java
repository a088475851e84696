/*
 * Title text builder that shows only the target, meaning the layer path with the feature's short
 * title, and leaves out top-N, time range and context.
 */
package com.melsaro.diagnostics.client.feature.title;

import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class SimpleFeatureTitleTextBuilder
	extends AbstractDiagnosticsFeatureTitleBuilder implements FeatureTitleTextBuilder {

	public SimpleFeatureTitleTextBuilder( Feature feature, DiagnosticsFeatureState featureState,
        IResourceManager resourceManager, TimeRangeFormatter timeRangeFormatter ) {
        super( feature, featureState, resourceManager, timeRangeFormatter );
    }

	/**
	 * Never reads granularity or the data interval, so a missing time range cannot make it throw.
	 */
	public String buildText() {
		return buildTarget();
	}
}
