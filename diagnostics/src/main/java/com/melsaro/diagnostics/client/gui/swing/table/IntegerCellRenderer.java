/*
 * Renders Integer cells right-aligned with a DecimalFormat whose pattern comes from the client
 * resource bundle, shows String values unchanged, and copies the text to the tooltip.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class IntegerCellRenderer extends DefaultTableCellRenderer {
    private final static IResourceManager resources =
            ResourceManager.getResourceManager(ResourceManagerKey.class);
    /**
     * Loaded once at class load and shared; subclasses supply a different format by overriding
     * decimalFormat.
     */
    private static final DecimalFormat DECIMAL_FORMAT= new DecimalFormat(
            resources.getString(
                    "integer_cell_renderer.decimal_format"));


    // Method getTableCellRendererComponent, intercepts the default
    // renderer to do some processing before redisplaying
    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // Do the default behavior
        super.getTableCellRendererComponent(table, value,
                                            isSelected, hasFocus, row, column);

        // Null keeps the superclass text; only Integer is formatted, so Long or other Number
        // values show as empty text, not their digits.
        if (value != null) {
            String text = "";
            if (value instanceof Integer) {
                int integerVal = ((Integer)value).intValue();
                text = decimalFormat().format(integerVal);
            } else {
                if (value instanceof String) {
                    text = (String)value;
                }
            }
            setText(text);
            setHorizontalAlignment(SwingConstants.RIGHT);
            // Set the tooltip. Particularly useful if the text is hidden
            setToolTipText(text);
        }
        return this;
    }

    protected DecimalFormat decimalFormat() {
        return DECIMAL_FORMAT;
    }
}
