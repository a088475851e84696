package com.melsaro.diagnostics.client.screen.view;

import com.jgoodies.forms.layout.CellConstraints;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.screen.ScreenState;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * Displays summary feature view's with one hosted at the top of the screen. The first view is rendered at the top of
 * the screen across all columns and the remaining views are displayed in the standard way below it.
 */
public class OneOnTopSummary extends Summary {

    /**
     * Default Constructor.
     *
     * @param screenState screen State. Never null.
     * @param resources          Access to localized resources. Never null.
     */
    public OneOnTopSummary(ScreenState screenState, IResourceManager resources) {
        super(screenState, resources);
    }

    /**
     * {@inheritDoc}
     */
    protected void addFeatureView(AbstractScreenView.ViewHolder viewHolder, FeatureViewType viewType) {
        // Row 1 means nothing has been added yet, so the first view is placed on its own row
        // spanning every column.
        if (1 == builder.getRow()) // Are we beginning a new line?
        {
            // Begin a new line
            builder.appendRow("fill:115dlu:grow");
            builder.nextLine();
            builder.add(viewHolder.panel, new CellConstraints().xyw(1, builder.getRow(), builder.getColumnCount()));
            // Adds a gap before the rows that Summary lays out in two columns.
            builder.appendUnrelatedComponentsGapRow();
            builder.nextLine();
        } else // Just add the ViewHolder to the current column
        {
            super.addFeatureView(viewHolder, viewType);
        }
    }

    protected String getMetaName() {
        return ("OneOnTopSummary");
    }
}
