/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): told when the sorting of a SortableTableModel changes.
 */
package com.jidesoft.grid;

import java.util.EventListener;

public interface SortListener extends EventListener {

    void sortChanged(SortEvent event);
}
