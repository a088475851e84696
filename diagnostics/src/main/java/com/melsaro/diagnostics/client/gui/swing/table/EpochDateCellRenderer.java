/*
 * Renders a Double holding seconds since the epoch as a date string followed by a fraction of the
 * second, right-aligned and repeated in the tooltip. Both formats use patterns from the client
 * resource bundle, loaded once at class load. Any other value, including null, shows as empty
 * text.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class EpochDateCellRenderer extends DefaultTableCellRenderer {
    private final static IResourceManager resources =
            ResourceManager.getResourceManager(ResourceManagerKey.class);
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            resources.getString("epoch_date_cell_renderer.date_format"));
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(
            resources.getString(
                    "epoch_date_cell_renderer.decimal_format"));

    /**
     * Example: 1.5 gives 1500 milliseconds for the date part and a fraction of 0.5, so usecs is
     * 500000, and only the first three characters of its formatted text are kept. For negative
     * values the fraction keeps the sign, because the long cast truncates toward zero.
     */
    public static String convertToEpoch(double value) {
        // The cast truncates, so the Date drops any part below one millisecond.
        long valueAsMillisSinceEpoch = (long)(value * 1000);
        Date date = new Date(valueAsMillisSinceEpoch);
        String dateText = DATE_FORMAT.format(date);
        int usecs = (int)((value - (long)value) * 1000000);
        String usecsText = EpochDateCellRenderer.DECIMAL_FORMAT.format(usecs);

        // Find out if we have fewer than 3 digits in the usecs text, and if
        // we do, use that number, otherwise use 3 digits
        int lastIndex = (usecsText.length() > 3) ? 3 : usecsText.length();
        usecsText = usecsText.substring(0, lastIndex);
        return dateText + "." + usecsText;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value,
                                            isSelected, hasFocus, row, column);

        String text = "";
        if (value != null) {
            if (value instanceof Double) {
                text = convertToEpoch(((Double)value).doubleValue());
            }
        }
        setText(text);
        setHorizontalAlignment(SwingConstants.RIGHT);
        // Set the tooltip. Particularly useful if the text is hidden
        setToolTipText(text);
        return this;
    }
}
