/*
 * Shows the view of one metadata-management control, passed in apart from the other controls,
 * inside a transparent scroll pane with a grey line border. A JGoodies form with one growing
 * column and one growing row holds the scroll pane, so the pane fills the panel. The base class
 * still collects componentViews, but build uses only this control's view.
 */
package com.melsaro.diagnostics.client.feature.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.metadata.MetaDataManagementControl;
import com.melsaro.diagnostics.client.component.metadata.MetaDataManagementView;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class MetaDataManagementFeatureView extends AbstractFeatureView {
    private final MetaDataManagementControl metaDataManagementControl;

    public MetaDataManagementFeatureView(AbstractComponentControl[] components,
                                         MetaDataManagementControl metaDataManagementControl,
                                         FeatureViewType viewType,
                                         FeatureState featureState) {
        super(components, viewType, featureState);
        // Its view is the only one build places; it is separate from the base controls list.
        this.metaDataManagementControl = metaDataManagementControl;
    }

    protected JPanel build() {
        JPanel view = new JPanel();
        view.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        view.setDoubleBuffered(true);
        view.setOpaque(false);

        FormLayout layout = new FormLayout("fill:pref:grow");
        PanelBuilder builder = new PanelBuilder(layout, view);
        // fill:min:grow lets the row start at its minimum height and take all the extra height,
        // while the column does the same for the width.
        builder.appendRow("fill:min:grow");

        MetaDataManagementView diagView = metaDataManagementControl.getView();
        JScrollPane scrollPane = new JScrollPane(diagView);
        scrollPane.setDoubleBuffered(true);
        scrollPane.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        // The viewport is made non-opaque so its background does not cover what lies behind the
        // transparent scroll pane.
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // A vertical bar appears only when the content is taller than the viewport; a horizontal
        // bar never does.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        builder.add(scrollPane);

        return view;
    }

    protected String getMetaName() {
        return "MetaDataManagementView";
    }
}
