/*
 * Places the first collected component view alone in the center of a BorderLayout panel, so it
 * fills the panel, and ignores any further views. For the CONCISE type, a multi-chart view is
 * first told that it is in concise view.
 */
package com.melsaro.diagnostics.client.feature.view;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * Simple view that wraps the GUI component of a single control.
 */
public class SingleComponentFeatureView extends AbstractFeatureView {
    public SingleComponentFeatureView(AbstractComponentControl[] components, FeatureViewType type, FeatureState featureState) {
        super(components, type, featureState);
    }

    protected JPanel build() {
        JPanel view = new JPanel();
        view.setOpaque(false);
        view.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);

        view.setLayout(new BorderLayout());

        // only the first component view is shown
        Iterator iterator = componentViews.iterator();
        // If no views were collected, the panel is returned empty.
        if (iterator.hasNext()) {
            DiagnosticsView compView = (DiagnosticsView) iterator.next();
            // The flag is set only for the CONCISE type; other types leave the chart's flag as it
            // was.
            if(getType().equals(FeatureViewType.CONCISE) && compView instanceof MultiChartView){
                MultiChartView chart = ((MultiChartView)compView);
                chart.setInConciseView(true);
            }
            // Precondition: the first view must be a JPanel, or this cast throws
            // ClassCastException.
            JPanel comp = (JPanel) compView;
            view.add(comp);
            comp.setOpaque(false);
            comp.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        }
        return view;
    }

    protected String getMetaName() {
        return "SingleComponentView";
    }
}
