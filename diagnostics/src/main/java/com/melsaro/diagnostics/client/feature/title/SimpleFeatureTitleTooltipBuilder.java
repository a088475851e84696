/*
 * Tooltip builder that shows only the target as its header, with no labeled rows.
 */
package com.melsaro.diagnostics.client.feature.title;

import com.melsaro.diagnostics.client.component.view.ToolTipBuilder;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class SimpleFeatureTitleTooltipBuilder
	extends AbstractDiagnosticsFeatureTitleBuilder implements FeatureTitleTooltipBuilder {

	public SimpleFeatureTitleTooltipBuilder( Feature feature, DiagnosticsFeatureState featureState,
        IResourceManager resourceManager, TimeRangeFormatter timeRangeFormatter  ) {
        super( feature, featureState, resourceManager, timeRangeFormatter );
    }

    public String buildTooltip() {
    	String header = buildTarget();
		// The cast selects the buildToolTip overload taking a String and passes null where the
		// full builder passes a row map.
		return ToolTipBuilder.buildToolTip( header, (String)null );
    }    
}
