/*
 * Shows one heat-chart control's view inside a transparent scroll pane with a grey border, held by
 * a single-cell JGoodies form so that it fills the panel. The constructor hands the base class's
 * list of all the feature's controls to the heat-chart control. build places only the heat-chart
 * view, not the componentViews that the base class collects.
 */
package com.melsaro.diagnostics.client.feature.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.heatchart.HeatChartControl;
import com.melsaro.diagnostics.client.component.view.heatchart.HeatChartView;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class HeatChartFeatureView extends AbstractFeatureView {
    private final HeatChartControl heatChartControl;

    public HeatChartFeatureView(AbstractComponentControl[] components,
                                HeatChartControl heatChartControl,
                                FeatureViewType viewType,
                                FeatureState featureState) {
        super(components, viewType, featureState);
        this.heatChartControl = heatChartControl;
        // Passes the base class's own list object, the same one the DISPOSED handler later clears.
        this.heatChartControl.setTableFactoryControls(controls);
    }

    protected JPanel build() {
        JPanel view = new JPanel();
        view.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        view.setDoubleBuffered(true);
        view.setOpaque(false);

        // One column that starts at its preferred width and grows; the row appended next starts at
        // its minimum height and grows, so the scroll pane fills the panel in both directions.
        FormLayout layout = new FormLayout("fill:pref:grow");
        PanelBuilder builder = new PanelBuilder(layout, view);
        builder.appendRow("fill:min:grow");

        HeatChartView diagView = heatChartControl.getView();
        JScrollPane scrollPane = new JScrollPane(diagView);
        scrollPane.setDoubleBuffered(true);
        scrollPane.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Added at the builder's starting cell, which is the only cell of this one-column, one-row
        // form.
        builder.add(scrollPane);

        return view;
    }

    protected String getMetaName() {
        return "HeatChartView";
    }
}
