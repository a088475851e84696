/*
 * Builds an about box for third-party notices with the same gradient logo banner as the main about
 * dialog, under its own resource key prefix. The whole notice is a single resource string wrapped
 * in HTML and shown in a scrollable white hyperlink pane whose link clicks go to the external
 * environment. Instead of fixing the size, it sets a preferred size on the dialog.
 */
package com.melsaro.diagnostics.client.feature.about;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class AboutThirdPartyDialog  extends PDialog
{
    private static final String KEY_PREFIX = "profiler.about_thirdparty_panel";

    public AboutThirdPartyDialog(final ExternalEnvironment external,
                                 final IResourceManager resourceManager)
    {
        super(external.getFrame(),
              resourceManager.getString(KEY_PREFIX+".title"), true);

        getContentPane().setBackground(Color.WHITE);
        getContentPane().setLayout(new BorderLayout());

        GradientJPanel logoPanel = new GradientJPanel();
        logoPanel.setBackground(Color.lightGray);
        logoPanel.setLayout(new BorderLayout());
        logoPanel.setGradientStartColor(142, 0, 29, Color.RED.getAlpha());
        logoPanel.setGradientEndColor(Color.DARK_GRAY.getRed(), Color.DARK_GRAY.getGreen(),
                Color.DARK_GRAY.getBlue(), Color.DARK_GRAY.getAlpha());
        JLabel logoLabel = new JLabel(Icons.DIAGNOSTICS_LOGO);
        logoPanel.add(logoLabel, BorderLayout.WEST);

        getContentPane().add(logoPanel, BorderLayout.NORTH);

        // The resource text is inserted unchanged between the html tags, so it may carry its own
        // markup and anchors.
        String aboutText = new StringBuffer()
            .append("<html>")
            .append(resourceManager.getString(KEY_PREFIX+".text"))
            .append("<br>")
            .append("</html>")
            .toString();
        // Clicked hrefs are forwarded to the external environment, as in the main about dialog.
        final JEditorPane aboutLabel = new HyperlinkLabel(aboutText){
            public void hrefClicked(String href) {
                external.visitExternalURL(href);
            }
        };
        aboutLabel.setBackground(Color.WHITE);
        aboutLabel.setCaretPosition(0);  // scroll to top, not end

        // The scroll pane lets a long notice scroll; the viewport background is set to white so
        // any area beyond the text matches the pane.
        JScrollPane scroll = new JScrollPane(aboutLabel);
        scroll.getViewport().setBackground(Color.WHITE);
        getContentPane().add(scroll, BorderLayout.CENTER);

        // The 400 by 260 pixel preferred size is set on the dialog itself, so text longer than
        // that area scrolls inside the pane.
        setPreferredSize(new Dimension(400, 260));

        setEscapeHidesDialog();
    }
}
