/*
 * Stand-in for the JIDE Grids class of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): the look of a HierarchicalTable, a plain table look whose child components are
 * drawn by Swing as children of the table.
 */
package com.jidesoft.plaf.basic;

import javax.swing.plaf.basic.BasicTableUI;

public class BasicHierarchicalTableUI extends BasicTableUI {
}
