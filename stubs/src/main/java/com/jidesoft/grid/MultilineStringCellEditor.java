/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): edits a text of several lines in a table cell through a MultilineStringComboBox.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.jidesoft.combobox.MultilineStringComboBox;

public class MultilineStringCellEditor extends AbstractCellEditor implements TableCellEditor {

    /** The editor context that asks for this editor. */
    public static final Object CONTEXT = "MultilineString";

    private MultilineStringComboBox comboBox;

    protected MultilineStringComboBox createMultilineStringComboBox() {
        return new MultilineStringComboBox();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (comboBox == null) {
            comboBox = createMultilineStringComboBox();
        }
        comboBox.setSelectedItem(value);
        return comboBox;
    }

    public Object getCellEditorValue() {
        return comboBox == null ? null : comboBox.getSelectedItem();
    }
}
