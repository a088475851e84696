/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): the sorting of a SortableTableModel changed.
 */
package com.jidesoft.grid;

import java.util.EventObject;

public class SortEvent extends EventObject {

    public SortEvent(SortableTableModel source) {
        super(source);
    }

    public SortableTableModel getSortableTableModel() {
        return (SortableTableModel) getSource();
    }
}
