/*
 * Contract for a feature view: its Swing panel and its view type.
 */
package com.melsaro.diagnostics.client.feature.view;

import com.melsaro.diagnostics.client.feature.FeatureViewType;

import javax.swing.JPanel;

public interface FeatureView {
    JPanel getView();
    FeatureViewType getType();
}
