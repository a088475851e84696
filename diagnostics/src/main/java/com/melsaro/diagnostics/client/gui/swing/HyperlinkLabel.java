package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.melsaro.diagnostics.common.logging.Loggers;

/**
 * A read-only label showing HTML whose links can be clicked. A click calls {@link #hrefClicked},
 * which by default opens the link in the desktop browser; subclasses override it to act on links
 * of their own.
 */
public class HyperlinkLabel extends JEditorPane {

    public HyperlinkLabel(String html) {
        super("text/html", html);
        setEditable(false);
        setOpaque(false);
        setFocusable(false);
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                    hrefClicked(e.getDescription());
                }
            }
        });
    }

    /** Called with the href of a clicked link. */
    public void hrefClicked(String url) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            Loggers.USER_INTERFACE.warning("Unable to open link " + url + ": " + e);
        }
    }
}
