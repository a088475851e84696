package com.melsaro.diagnostics.client.component.helpers;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copies the selected rows of a table to the clipboard on Ctrl+C, as tab separated text with one
 * line per row.
 */
public class CopyAdapter implements ActionListener {
    private static final String COPY_COMMAND = "Copy";
    private static final KeyStroke COPY_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false);

    private JTable table;

    public CopyAdapter(JTable table) {
        this.table = table;
        table.registerKeyboardAction(this, COPY_COMMAND, COPY_KEY, JComponent.WHEN_FOCUSED);
    }

    /** Stops listening to the table. */
    public void dispose() {
        if (null != table) {
            table.unregisterKeyboardAction(COPY_KEY);
            table = null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (null == table || !COPY_COMMAND.equals(e.getActionCommand())) {
            return;
        }
        String text = getSelectionText(table);
        if (text.length() > 0) {
            StringSelection selection = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        }
    }

    /** The selected rows of the table, each cell as shown text, tab separated, one line per row. */
    static String getSelectionText(JTable table) {
        StringBuffer buffer = new StringBuffer();
        for (int row : table.getSelectedRows()) {
            for (int col = 0; col < table.getColumnCount(); col++) {
                if (col > 0) {
                    buffer.append('\t');
                }
                Object value = table.getValueAt(row, col);
                buffer.append(null == value ? "" : value.toString());
            }
            buffer.append('\n');
        }
        return buffer.toString();
    }
}
