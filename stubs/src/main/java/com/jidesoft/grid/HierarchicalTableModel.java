/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a table model whose rows have child content shown under them.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface HierarchicalTableModel extends TableModel {

    boolean hasChild(int row);

    boolean isExpandable(int row);

    /** Whether the row's child is shown by a child component. */
    boolean isHierarchical(int row);

    /** The value handed to the component factory to build the row's child component. */
    Object getChildValueAt(int row);
}
