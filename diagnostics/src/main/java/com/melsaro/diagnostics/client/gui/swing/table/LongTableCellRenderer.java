/*
 * Right-aligns cells and shows each value as a long with the default locale's grouping, e.g.
 * 1234567 as 1,234,567 in English; values must be non-null Numbers.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import java.text.NumberFormat;

import javax.swing.table.DefaultTableCellRenderer;

public class LongTableCellRenderer extends  DefaultTableCellRenderer {
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance();

    public LongTableCellRenderer() {
        setHorizontalAlignment(RIGHT);
    }

    public void setValue(Object val) {
        setText(NUMBER_FORMAT.format(((Number)val).longValue()));
    }

}
