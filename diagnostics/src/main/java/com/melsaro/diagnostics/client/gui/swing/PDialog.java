/*
 * Provides a JDialog that must have a Frame or Dialog owner, disposes itself on close by default,
 * and centres on its owner each time it is shown. Helpers find the nearest Frame or Dialog above a
 * component and bind Escape to the current close operation. removeNotify clears the root pane's
 * key bindings when the dialog loses its native peer.
 */
package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class PDialog extends JDialog {

    public PDialog(Frame owner, boolean modal) {
        this(owner, null, modal);
    }

    public PDialog(Frame owner) {
        this(owner, false);
    }

    public PDialog(Frame owner, String title) {
        this(owner, title, false);
    }

    public PDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The check follows the super call, so a null owner raises the exception only after the
        // JDialog constructor has run.
        if (owner == null) {
            throw new NullPointerException("Trying to create dialog with null parent");
        }
    }

    public PDialog(Dialog owner) {
        this(owner, false);
    }

    public PDialog(Dialog owner, boolean modal) {
        this(owner, null, modal);
    }

    public PDialog(Dialog owner, String title) {
        this(owner, title, false);
    }

    public PDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        if (owner == null) {
            throw new NullPointerException("Trying to create dialog with null parent");
        }
    }

    public static Window getWindowForComponent(Component component) {
        if (null == component) {
            return null;
        }

        Container parent = component.getParent();
        // The walk starts at the component's parent, so a Frame or Dialog passed in is not itself
        // returned. Other windows are skipped, and null is returned when there is no such
        // ancestor.
        while (null != parent && !(parent instanceof Frame) && !(parent instanceof Dialog)) {
            parent = parent.getParent();
        }
        return (Window) parent;
    }

    public void centerDialog() {
        setLocationRelativeTo(getOwner());
    }

    public void show() {
        // setVisible(true) reaches this method through Component.show(boolean), so centring
        // happens on either call.
        centerDialog();
        super.show();
    }

    public void setMinimumSize(Dimension minimumSize) {
        try {
            // If the running superclass lacks this method, the call does nothing.
            super.setMinimumSize(minimumSize);
        } catch (NoSuchMethodError err) {
        }
    }

    public void setMaximumSize(Dimension maximumSize) {
        try {
            super.setMaximumSize(maximumSize);
        } catch (NoSuchMethodError err) {
        }
    }

    public void setPreferredSize(Dimension preferredSize) {
        try {
            super.setPreferredSize(preferredSize);
        } catch (NoSuchMethodError err) {
        }
    }

    public void setEscapeHidesDialog() {
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        Action escapeAction = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // The close operation is read when the key is pressed, so a later change
                        // to it is honoured. Any other operation leaves Escape without effect.
                        switch (getDefaultCloseOperation()) {
                            case JDialog.HIDE_ON_CLOSE:
                                PDialog.this.hide();
                                break;
                            case JDialog.DISPOSE_ON_CLOSE:
                                PDialog.this.dispose();
                                break;
                        }
                    }
                };
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);
    }

    public void removeNotify() {
        // This drops every binding in these maps, not only Escape, so setEscapeHidesDialog must be
        // called again before the dialog is displayed anew.
        getRootPane().getActionMap().clear();
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
        super.removeNotify();
    }
}
