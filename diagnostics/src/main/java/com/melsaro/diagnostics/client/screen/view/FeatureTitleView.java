package com.melsaro.diagnostics.client.screen.view;

import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * A feature title view wrapper that provides a uniform title to the feature view.
 */
class FeatureTitleView extends AbstractFeatureTitle {

    /**
     * Default Constructor.
     *
     * @param feature         The feature that this view is summarizing
     */
    public FeatureTitleView(Feature feature, IResourceManager resourceManager) {
        super(resourceManager);
        this.feature = feature;

        // The constructor calls update() right away, so the label shows the current title as soon
        // as it is built.
        update();
    }

    /**
     * Update title of the feature.
     */
    public void update() {
        // Text is read from the feature each time, so calling update() picks up changes to its
        // description.
        setText(feature.getDescription().getLongTitle());
        setToolTipText(feature.getDescription().getTitleToolTip());
    }

    private final Feature feature;
}
