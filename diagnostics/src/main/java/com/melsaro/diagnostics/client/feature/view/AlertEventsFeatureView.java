/*
 * Shows the view of one alert-events control, passed in separately, inside a transparent scroll
 * pane with a grey line border that scrolls only vertically. The base class still collects
 * componentViews from the other controls, but build ignores them and places only this control's
 * view.
 */
package com.melsaro.diagnostics.client.feature.view;

import com.melsaro.diagnostics.client.component.alertevents.AlertEventsControl;
import com.melsaro.diagnostics.client.component.alertevents.AlertEventsView;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class AlertEventsFeatureView extends AbstractFeatureView {
    private final AlertEventsControl alertEventsControl;

    public AlertEventsFeatureView(AbstractComponentControl[] components,
                                  AlertEventsControl AlertEventsControl,
                                  FeatureViewType viewType,
                                  FeatureState featureState) {
        super(components, viewType, featureState);
        // Kept apart from the base controls list; its view is the only one build places.
        alertEventsControl = AlertEventsControl;
    }

    protected JPanel build() {
        // BorderLayout puts the single added scroll pane in the center, so it fills the panel.
        JPanel view = new JPanel(new BorderLayout());
        view.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        view.setDoubleBuffered(true);
        view.setOpaque(false);

        AlertEventsView diagView = alertEventsControl.getView();
        JScrollPane scrollPane = new JScrollPane(diagView);
        scrollPane.setDoubleBuffered(true);
        scrollPane.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        scrollPane.setOpaque(false);
        // The scroll pane and its viewport are both made non-opaque, so neither paints over the
        // background behind this transparent panel.
        scrollPane.getViewport().setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // A vertical bar appears only when the content is taller than the viewport; no horizontal
        // bar is ever shown.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        view.add(scrollPane);

        return view;
    }

    protected String getMetaName() {
        return "AlertEventsView";
    }
}
