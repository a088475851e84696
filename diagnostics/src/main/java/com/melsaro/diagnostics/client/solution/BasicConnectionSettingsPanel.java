/*
 * Connection settings form, laid out on one nine-column FormLayout. The constructor adds
 * instructions, a host and port row, a user and password row and, if getMessage returns text, a
 * message row. reset copies a ConnectionSettings object into the fields and keeps it. getSettings
 * clones that object and overwrites host, port, user and password from the fields, so reset must
 * be called before getSettings. Other settings fields, such as the data path, pass through
 * unchanged.
 */
package com.melsaro.diagnostics.client.solution;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.util.BrowserLauncher;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BasicConnectionSettingsPanel extends JPanel {

    private static final IResourceManager RESOURCE_MANAGER = ResourceManager.getResourceManager(ResourceManagerKey.class);

    /**
     * Prepended to all keys used to look up values in {@link #RESOURCE_MANAGER}.
     */
    private static final String KEY_PREFIX = "profiler.connection_settings";

    /**
     * Package-visible; ActiveConnectionSettingsPanel attaches its login listeners to host, user
     * and password.
     */
    final JTextField probeHost;
    final JComboBox probePort;
    final JTextField username;
    final JTextField password;

    /**
     * Last settings given to reset or produced by getSettings; null until reset is first called.
     */
    ConnectionSettings clonedSettings;

    public BasicConnectionSettingsPanel() {
        // Column 1 is a 60dlu indent and columns 2 and 6 hold labels. Columns 4 and 8 hold the
        // inputs, and 3 and 7 are 4dlu gaps after the labels. Column 5 is a 10dlu gap between the
        // pairs, and column 9 takes spare width.
        FormLayout layout = new FormLayout("60dlu, pref, 4dlu, 70dlu, 10dlu, pref, 4dlu, 50dlu, 4dlu:grow");
        PanelBuilder builder = new PanelBuilder(layout, this);

        probeHost = new JTextField(ConnectionSettings.DEFAULT_HOST);
        // Offers ports 35000 to 35006 and is editable, so any other port can be typed; getSettings
        // parses the text.
        probePort = new JComboBox(new Object[]{ "35000", "35001", "35002", "35003", "35004", "35005", "35006" });
        probePort.setEditable(true);
        username = new JTextField(ConnectionSettings.DEFAULT_USERNAME);
        password = new JTextField(ConnectionSettings.DEFAULT_PASSWORD);

        // The fields are created above because buildConnectionSettings adds them; the order of
        // these two calls fixes the row order.
        buildConnectionInstructions(builder);
        buildConnectionSettings(builder);

        // getMessage is called while this constructor runs, so an override must not depend on
        // state its own class sets up after super().
        String message = getMessage();
        if(null != message) {
            builder.appendUnrelatedComponentsGapRow();
            builder.nextLine();

            HyperlinkLabel label = new HyperlinkLabel(message);
            label.setOpaque(false);
            builder.appendRow("pref");
            builder.nextColumn();
            // Starting at column 2 and spanning getColumnCount()-1 = 8 columns puts the message
            // under the labels, reaching column 9. The span is reset to 1 afterwards so later
            // additions are not stretched.
            builder.setColumnSpan(builder.getColumnCount()-1);
            builder.add(label);
            builder.setColumnSpan(1);

            builder.nextLine();
        }
    }

    protected void buildConnectionInstructions(PanelBuilder builder) {
        String header = new StringBuffer().append("<strong>")
                .append(RESOURCE_MANAGER.getString(KEY_PREFIX + ".header"))
                .append("</strong>")
                .toString();
        String aboutParagraph = new StringBuffer().append("<p>")
                .append(RESOURCE_MANAGER.getFormattedString(
                                KEY_PREFIX + ".about.paragraph",
                                new String[] { "<a href='http://www.vendor.example/products/diagnostics/'>" +
                                        RESOURCE_MANAGER.getString(KEY_PREFIX + ".about.home_page_url") +
                                        "</a>"
                                }

                        ))
                .append("</p>")
                .toString();
        String accessParagraph = new StringBuffer().append("<p>")
                .append(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.intro"))
                .append("<ul><li>")
                .append(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.enabling"))
                .append("</li></ul>")
                .toString();

        // Any link in the combined text, such as the home page link in the about paragraph, opens
        // in the system browser.
        HyperlinkLabel label = new HyperlinkLabel(
            new StringBuffer().append("<html>")
                .append(header)
                .append(aboutParagraph)
                .append(accessParagraph)
                .append("</html>")
                .toString()
        )
        {
            public void hrefClicked(String url) {
                BrowserLauncher.launchBrowser(url);
            }
        };
        label.setOpaque(false);
        builder.appendRow("pref");
        // Spans all 9 columns, so the instruction text starts at the left edge, unlike the
        // indented example row below it.
        builder.setColumnSpan(builder.getColumnCount());
        builder.add(label);
        builder.setColumnSpan(1);
        builder.nextLine();

        String accessExample = new StringBuffer().append("<html><code>")
                .append(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.example"))
                .append("</code></html>")
                .toString();
        label = new HyperlinkLabel(accessExample);
        label.setOpaque(false);
        builder.appendRow("pref");
        builder.nextColumn();
        builder.setColumnSpan(builder.getColumnCount()-1);
        builder.add(label);
        builder.setColumnSpan(1);
        builder.nextLine();

        String accessConfigure = new StringBuffer().append("<html><ul><li>")
                .append(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.configure"))
                .append("</li></ul></html>")
                .toString();
        label = new HyperlinkLabel(accessConfigure);
        label.setOpaque(false);
        builder.appendRow("pref");
        builder.setColumnSpan(builder.getColumnCount());
        builder.add(label);
        builder.setColumnSpan(1);
        builder.nextLine();
    }

    protected String getMessage() {
        return null;
    }

    private void buildConnectionSettings(PanelBuilder builder) {
        builder.appendRow("pref");
        builder.nextColumn();
        builder.addLabel(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.host_label"));
        builder.nextColumn(2);
        builder.add(probeHost);
        builder.nextColumn(2);
        builder.addLabel(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.port_label"));
        builder.nextColumn(2);
        builder.add(probePort);
        builder.nextLine();


        builder.appendRow("pref");
        builder.nextColumn();

        builder.addLabel(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.user_label"));
        builder.nextColumn(2);
        builder.add(username);

        builder.nextColumn(2);
        builder.addLabel(RESOURCE_MANAGER.getString(KEY_PREFIX + ".access.password_label"));
        builder.nextColumn(2);
        builder.add(password);
        builder.nextLine();
    }

    /**
     * Not called within this class; subclasses may override it, and the embedded form in
     * ActiveConnectionSettingsPanel returns null.
     */
    protected URL getIcon() {
        return Icons.TIP_URL;
    }

    public void reset(ConnectionSettings settings) {
        // Keeps the given object itself, not a copy; getSettings clones before writing, so the
        // caller's instance is left unchanged.
        clonedSettings = settings;
        probeHost.setText(settings.probeHost);
        // The port is selected as text, e.g. 35003 becomes "35003". A value outside the list still
        // shows because the combo box is editable.
        probePort.setSelectedItem(String.valueOf(settings.probePort));
        username.setText(settings.user);
        password.setText(settings.password);
    }

    public ConnectionSettings getSettings() {
        // Each call returns a new clone that also becomes the base for the next call, so objects
        // returned earlier are not modified later.
        clonedSettings = (ConnectionSettings) clonedSettings.clone();
        clonedSettings.probeHost = probeHost.getText();
        clonedSettings.user = username.getText();
        clonedSettings.password = password.getText();


        // fall back to the default port when the entered text is not a number
        try {
            // Example: "35004" gives 35004, while "abc" or an empty entry gives 35000; the cast
            // expects the selected item to be a String.
            clonedSettings.probePort = Integer.parseInt((String)probePort.getSelectedItem());
        } catch (NumberFormatException e) {
            clonedSettings.probePort = 35000;
        }

        return clonedSettings;
    }
}
