/*
 * Connection settings form with a login action. It embeds a BasicConnectionSettingsPanel that
 * shows the caller's message and adds a login link beneath it. Every login trigger goes to the
 * abstract onLogin with settings read back from the fields: Enter in the user, password or host
 * field, or a click on the link. The fields are filled from the given settings at the end of
 * construction, so a login can read them straight away.
 */
package com.melsaro.diagnostics.client.solution;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JPanel;

public abstract class ActiveConnectionSettingsPanel extends JPanel {
    final BasicConnectionSettingsPanel basic;
    final Solution solution;
    protected final IResourceManager resourceManager;

    /**
     * Called with a fresh copy of the entered settings each time the user asks to log in;
     * subclasses supply the reaction.
     */
    protected abstract void onLogin(ConnectionSettings settings);

    public ActiveConnectionSettingsPanel(String message,
                                         final ConnectionSettings settings,
                                         final Solution solution,
                                         final IResourceManager resourceManager,
                                         boolean whiteWash) {
        super();
        this.solution = solution;
        this.resourceManager = resourceManager;

        // whiteWash only changes appearance: the panel stops painting its own background and
        // carries the WHITE_WASH color.
        if (whiteWash) {
            setOpaque(false);
            setBackground(ColorsAndBorders.WHITE_WASH);
        }

        FormLayout layout = new FormLayout("left:default");
        PanelBuilder builder = new PanelBuilder(layout, this);

        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLogin(basic.getSettings());
            }
        };

        // The embedded form shows the caller's message below its fields and returns no icon; the
        // listeners here read its fields directly.
        basic = new BasicConnectionSettingsPanel() {
            protected URL getIcon() {
                return null;
            }
            protected String getMessage() {
                return message;
            }
        };
        basic.setOpaque(false);
        builder.appendRow("pref");
        builder.add(basic);

        builder.nextLine();

        // The login bullet passes a link, with the localized "connect" text, as the only format
        // argument of the instructions text. The href value is never opened; any click on it just
        // triggers onLogin.
        String loginMessage =
            new StringBuffer().append("<html><ul><li>")
            .append(resourceManager.getFormattedString
                    ("profiler.connection_settings.access.instructions",
                     new String[] { "<a href='run_profiler'>" +
                                    resourceManager.getString("profiler.connection_settings.access.connect")+"</a>" })
                    ).append("</li></ul></html>").toString();

        HyperlinkLabel loginText = new HyperlinkLabel(loginMessage) {
            public void hrefClicked(String url) {
                onLogin(basic.getSettings());
            }
        };

        builder.appendRow("pref");
        builder.add(loginText);
        builder.nextLine();

        // The port combo box gets no listener, so Enter there does not log in.
        basic.username.addActionListener(actionListener);
        basic.password.addActionListener(actionListener);
        basic.probeHost.addActionListener(actionListener);

        // Must run before any login, because getSettings clones the settings object stored by
        // reset.
        basic.reset(settings);
    }


    public void reset(ConnectionSettings settings) {
        basic.reset(settings);
    }
}
