/*
 * Builds a StaticImage view showing the image named by the "imageName" component property and does
 * not react to feature state changes.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.StaticImageComponentProperties;
import com.melsaro.diagnostics.client.component.view.StaticImage;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * StaticImageControl will show a static image.
 */
public class StaticImageControl extends AbstractComponentControl {

    public StaticImageControl(StaticImageComponentProperties componentProperties,
                                 DiagnosticsFeatureState featureState,
                                 StaticImage imageViewer,
                                 IResourceManager resourceManager,
                                 NavigationContext navigationContext) {
        super(componentProperties, featureState, imageViewer, resourceManager, navigationContext);
    }

    protected void build() {
        // The cast relies on the view given to the constructor being the StaticImage passed as
        // imageViewer.
        StaticImage staticView = (StaticImage) view;
        // The name is set before build() so the view builds with it; a missing property is passed
        // through as returned.
        staticView.setImageName(componentProperties.getProperty("imageName"));
        staticView.build();
    }

    protected FeatureState.Listener createFeatureStateListener() {
        // Returns no feature state listener, since the image never depends on state.
        return null;
    }

    protected String getMetaName() {
        return "StaticImage";
    }
}
