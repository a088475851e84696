package com.melsaro.diagnostics.client.feature.about;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AboutDialog extends PDialog
{
    private static final String KEY_PREFIX = "profiler.about_panel";

    public AboutDialog(final ExternalEnvironment external, final IResourceManager resourceManager)
    {
        super(external.getFrame(), resourceManager.getString(KEY_PREFIX+".title"), true);

        getContentPane().setBackground(Color.WHITE);
        getContentPane().setLayout(new BorderLayout());

        GradientJPanel logoPanel = new GradientJPanel();
        logoPanel.setBackground(Color.lightGray);
        logoPanel.setLayout(new BorderLayout());
        logoPanel.setGradientStartColor(142, 0, 29, Color.RED.getAlpha());
        logoPanel.setGradientEndColor(Color.DARK_GRAY.getRed(), Color.DARK_GRAY.getGreen(), Color.DARK_GRAY.getBlue(), Color.DARK_GRAY.getAlpha());
        JLabel logoLabel = new JLabel(Icons.DIAGNOSTICS_LOGO);
        logoPanel.add(logoLabel, BorderLayout.WEST);

        getContentPane().add(logoPanel, BorderLayout.NORTH);

        // Runs before Version.getVersion() is read for the body text below, keyed on this dialog's
        // class.
        Version.initVersionForClass(getClass());
        String aboutText = new StringBuffer()
            .append("<html>")
            .append("<br>").append("<center>").append(resourceManager.getFormattedString(KEY_PREFIX+".version", new String[]{Version.getVersion()})).append("</center>")
            .append("<br>").append(resourceManager.getFormattedString(KEY_PREFIX+".copyright", new String[]{"<a href=\"http://www.vendor.example\">"+resourceManager.getString(KEY_PREFIX+".home_page_link")+"</a>"}))
            .append("<br><br>").append("</html>")
            .toString();
        // The anonymous subclass sends each clicked href to the external environment; external is
        // final so this inner class can capture it.
        JEditorPane aboutLabel = new HyperlinkLabel(aboutText){
            public void hrefClicked(String href) {
                external.visitExternalURL(href);
            }
        };
        aboutLabel.setMinimumSize(new Dimension(400,200));
        getContentPane().add(aboutLabel, BorderLayout.CENTER);
        // These five-space labels on WEST and EAST only add horizontal padding around the body.
        getContentPane().add(new JLabel("     "), BorderLayout.WEST);
        getContentPane().add(new JLabel("     "), BorderLayout.EAST);
        // The vendor and version come from the java.vm.vendor and java.vm.version system
        // properties; the leading hr draws a rule separating this footer from the body.
        String jvmText= new StringBuffer()
            .append("<html><hr><br>")
            .append(resourceManager.getFormattedString(KEY_PREFIX+".jvm_properties", new String[]{System.getProperty("java.vm.vendor"),System.getProperty("java.vm.version")}))
            .append("<br><br>").append("</html>")
            .toString();
        getContentPane().add(new JLabel(jvmText, SwingConstants.CENTER), BorderLayout.SOUTH);

        // Escape hides the dialog, and the size is fixed once the content is laid out.
        setEscapeHidesDialog();
        setResizable(false);
    }

}
