/*
 * Right-aligned table cell renderer that shows non-zero numbers as grouped integers, with the same
 * text as tooltip, and shows a caller-supplied string and tooltip for zero.
 */
package com.melsaro.diagnostics.client.feature.heapDump;

import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

class NonZeroLongTableCellRenderer extends DefaultTableCellRenderer {

    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance();
    private final String zeroString;
    private final String zeroTip;

    public NonZeroLongTableCellRenderer(final String zeroString, final String zeroTip) {
        this.zeroString = zeroString;
        this.zeroTip = zeroTip;
        setHorizontalAlignment(JLabel.RIGHT);
    }

    public void setValue(final Object val) {
        // Any Number is cut to a long first, so 0.4 renders as the zero string; a non-Number value
        // throws ClassCastException.
        long v = ((Number) val).longValue();
        if (v != 0) {
            setText(NUMBER_FORMAT.format(v));
            setToolTipText(getText());
        }
        else {
            setText(zeroString);
            setToolTipText(zeroTip);
        }
    }
}
