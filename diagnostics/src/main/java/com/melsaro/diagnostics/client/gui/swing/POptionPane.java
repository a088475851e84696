package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Option dialogs that stay on top of their owner and are centred on it, with message text wrapped
 * at a readable width.
 */
public class POptionPane extends JOptionPane {
    private static final int MAX_CHARACTERS_PER_LINE = 80;

    public POptionPane(Object message, int messageType) {
        super(message, messageType);
    }

    public int getMaxCharactersPerLineCount() {
        return MAX_CHARACTERS_PER_LINE;
    }

    /** Shows a modal message dialog over <code>parent</code>. */
    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        POptionPane pane = new POptionPane(message, messageType);
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        dialog.dispose();
    }
}
