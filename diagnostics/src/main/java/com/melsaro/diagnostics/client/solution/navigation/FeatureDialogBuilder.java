/*
 * Opens a feature's view in its own 700x500 window, placed relative to the external environment's
 * frame and then shifted by a pixel offset. FeatureDialog titles the window from a resource string
 * filled with the feature's short title. It shows the window, then adds the feature view if one
 * exists. Closing the window disposes it, and that dispose also deactivates and disposes the
 * feature.
 */
package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JFrame;

public class FeatureDialogBuilder implements SolutionElement {
    //---------------------------------------
    // Fields

    private final IResourceManager resourceManager;
    private final ExternalEnvironment externalEnvironment;

    //---------------------------------------
    // Constructors

    public FeatureDialogBuilder(final IResourceManager resourceManager, final ExternalEnvironment externalEnvironment) {
        this.resourceManager = resourceManager;
        this.externalEnvironment = externalEnvironment;
    }

    //---------------------------------------
    // Methods

    public void openInDialog(final Feature feature, final FeatureViewType viewType) {
        // Zero offsets leave the window where setLocationRelativeTo put it, centred on the owner
        // frame.
        openInDialog(feature, viewType, 0, 0);
    }

    public void openInDialog(final Feature feature, final FeatureViewType viewType, final int xOffset, final int yOffset) {
        final FeatureDialog dialog = new FeatureDialog(
                externalEnvironment.getFrame(),
                feature,
                viewType,
                resourceManager);
        dialog.displayWithOffset(xOffset, yOffset);
    }

    //---------------------------------------
    // Nested Types

    private static class FeatureDialog extends JFrame {
        private static final int DEFAULT_DIALOG_WIDTH = 700;
        private static final int DEFAULT_DIALOG_HEIGHT = 500;

        private final Feature feature;
        private final FeatureViewType viewType;

        public FeatureDialog(final Frame owner, final Feature feature, final FeatureViewType viewType,
                              final IResourceManager resourceManager) {
            // The title comes from the call_profile_dialog.title resource, formatted with the
            // feature's short title.
            super(resourceManager.getFormattedString("call_profile_dialog.title", new String[]{feature.getDescription().getShortTitle()}));

            this.feature = feature;
            this.viewType = viewType;

            // The gradient panel must be installed before setLayout, because getContentPane
            // returns that panel.
            setContentPane(new GradientJPanel());
            getContentPane().setLayout(new BorderLayout());
            setSize(new Dimension(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT));
            // DISPOSE_ON_CLOSE makes closing the window call the dispose override below, which
            // releases the feature.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            // Centres on the owner first; displayWithOffset then adds the offset to this position.
            setLocationRelativeTo(owner);
            setIconImage(Icons.DIAGNOSTICS_ICON.getImage());
        }

        public void displayWithOffset(final int xOffset, final int yOffset) {
            final Point current = getLocation();
            setLocation((int) current.getX() + xOffset, (int) current.getY() + yOffset);

            // The window is shown before the view is requested. If a view exists, the window is
            // hidden, the view is added to the centre, and the window is shown again.
            setVisible(true);

            final FeatureView featureView = feature.getFeatureView(viewType);
            if( null != featureView ) {
                setVisible(false);
                getContentPane().add(featureView.getView(), BorderLayout.CENTER);
                setVisible(true);
            }
        }

        @Override
        public void dispose() {
            // The feature is deactivated and disposed before the window itself is released.
            feature.deactivate();
            feature.dispose();
            super.dispose();
        }
    }
}
