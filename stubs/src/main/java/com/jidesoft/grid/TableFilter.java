/*
 * Stand-in for the JIDE Grids type of the same name (commercial library, not served by any registry): a filter
 * that is told which table cell the value it judges comes from.
 */
package com.jidesoft.grid;

public interface TableFilter extends Filter {

    void setColumnIndex(int columnIndex);

    void setRowIndex(int rowIndex);
}
