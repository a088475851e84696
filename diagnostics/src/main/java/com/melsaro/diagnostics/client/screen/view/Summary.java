package com.melsaro.diagnostics.client.screen.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.screen.ScreenState;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.JPanel;

/**
 * Displays feature view's summaries in two columns with unrelated row gaps.
 */
public class Summary extends AbstractScreenView {

    /**
     * Default Constructor.
     *
     * @param screenState screen State. Never null.
     * @param resources          Access to localized resources. Never null.
     */
    public Summary(ScreenState screenState, IResourceManager resources) {
        super(screenState, resources);
    }

    // Inherit javadoc
    protected void addFeatureView(ViewHolder viewHolder, FeatureViewType viewType) {
        int currColumn = builder.getColumn();

        // Column 3 is the gap column after a second view, so the next view starts a new row.
        if (3 == currColumn) // Are we beginning a new line?
        {
            // Begin a new line
            builder.appendUnrelatedComponentsGapRow();
            builder.nextLine();
            currColumn = 1;
        }

        // Add the ViewHolder to the column
        if (1 == currColumn) {
            // Each new row of views is 140dlu tall at minimum and grows with the screen.
            builder.appendRow("fill:140dlu:grow");
            builder.nextLine();
            builder.add(viewHolder.panel);
            // Moves onto the gap column; the next call then steps over it to column 3.
            builder.nextColumn();
        } // No need to append a new unrelated component gap
        else if (2 == currColumn) {
            // Steps from the gap column to column 3, the right-hand view column.
            builder.nextColumn();
            builder.add(viewHolder.panel);
        }
    }

    protected JPanel createPanel() {
        // Create the rows/columns spec (column groups to keep equal-sized columns)
        FormLayout layout =
            new FormLayout("min(100dlu;pref):grow, 7dlu, " + "min(100dlu;pref):grow");

        // Grouping columns 1 and 3 keeps the two view columns the same width.
        int[][] groups = { { 1, 3 } };
        layout.setColumnGroups(groups);
        builder = new PanelBuilder(layout);

        // Adjust the row spec to avoid weird issues
        builder.appendRow("0dlu");
        JPanel panel = builder.getPanel();
        panel.setOpaque(false);

        return (panel);
    }

    // Inherit javadoc
    protected FeatureViewType getPreferredFeatureViewType() {
        return (FeatureViewType.CONCISE);
    }

    // Inherit javadoc
    public FeatureViewType getType() {
        return (FeatureViewType.SUMMARY);
    }

    protected String getMetaName() {
        return ("Summary");
    }

    // Builder to construct the screen
    protected PanelBuilder builder;
}
