/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a table model that merges cells into spans.
 */
package com.jidesoft.grid;

public interface SpanModel {

    /** The span holding the cell, or null when the cell stands alone. */
    CellSpan getCellSpanAt(int rowIndex, int columnIndex);

    boolean isCellSpanOn();
}
