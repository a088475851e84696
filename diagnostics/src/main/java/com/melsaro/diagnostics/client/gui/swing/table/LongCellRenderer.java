package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *  Just that same way that IntegerCellRenderer
 *  renders data for JTable, this renders numeric values as longs.
 *  @see EpochDateCellRenderer - similar renderer for epoch dates with subsecond precision
 */
public class LongCellRenderer extends DefaultTableCellRenderer {
    private final static IResourceManager resources =
            ResourceManager.getResourceManager(ResourceManagerKey.class);
    private static final DecimalFormat DECIMAL_FORMAT= new DecimalFormat(
            resources.getString(
                    "long_cell_renderer.decimal_format"));


    // Method getTableCellRendererComponent, intercepts the default
    // renderer to do some processing before redisplaying
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value,
                                            isSelected, hasFocus, row, column);
        // For a null value the text, alignment and tooltip are left as the superclass set them.
        if (value != null) {
            String text = "";
            // Any Number is accepted and truncated to long, so a Double like 2.9 is shown as 2.
            if (value instanceof Number) {
                long longVal = ((Number)value).longValue();
                text = decimalFormat().format(longVal);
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

    /**
     * Subclasses can override this to supply a different format.
     */
    protected DecimalFormat decimalFormat() {
        return DECIMAL_FORMAT;
    }
}
