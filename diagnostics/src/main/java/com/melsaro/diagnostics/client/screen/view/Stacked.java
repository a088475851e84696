package com.melsaro.diagnostics.client.screen.view;

import com.jidesoft.swing.JideSplitPane;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.screen.ScreenState;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Displays feature view's stacked in one column with a splitter between the views.
 */
public class Stacked extends AbstractScreenView {

    /**
     * Default Constructor.
     *
     * @param screenState screen State. Never null.
     * @param resources          Access to localized resources. Never null.
     */
    public Stacked(ScreenState screenState, IResourceManager resources) {
        super(screenState, resources);
    }

    // Inherit javadoc.
    protected FeatureViewType getPreferredFeatureViewType() {
        return (FeatureViewType.PRIMARY);
    }

    // Inherit javadoc.
    protected void addFeatureView(ViewHolder view, FeatureViewType viewType) {
        // Compute a nice height for the splitter
        int height;
        int numPanes = splitter.getPaneCount();

        if (numPanes > 0) {
            // Each pane gets an equal share of 100; for example, with 3 existing panes the new
            // height is 33.
            height = 100 / numPanes;

        } else {
            height = 100;
        }

        // Only the height matters here; 10 is a small width placeholder.
        Dimension niceSize = new Dimension(10, height);
        JPanel panel;

        // Revamp the sizes of the other views: just make them equal in size
        for (int index = 0; index < numPanes; index++) {
            panel = (JPanel) splitter.getPaneAt(index);
            // Every existing pane is resized to the same share so the splitter stays evenly
            // divided.
            panel.setPreferredSize(niceSize);
            panel.setOpaque(false);
        }

        // Set the view's size & add it to the splitter
        view.panel.setPreferredSize(niceSize);
        splitter.addPane(view.panel);
    }

    protected JPanel createPanel() {
        // Panes stacked vertically
        splitter = new JideSplitPane(0);
        splitter.setOpaque(false);
        splitter.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);

        JScrollPane scroller = new JScrollPane(splitter, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        scroller.setBorder(BorderFactory.createEmptyBorder());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scroller);
        panel.setOpaque(false);

        return (panel);
    }

    protected String getMetaName() {
        return ("Stacked");
    }

    private JideSplitPane splitter;
}
