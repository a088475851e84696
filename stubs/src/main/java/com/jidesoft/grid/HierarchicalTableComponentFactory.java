/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): makes and disposes of the child components of a HierarchicalTable.
 */
package com.jidesoft.grid;

import java.awt.Component;

public interface HierarchicalTableComponentFactory {

    Component createChildComponent(HierarchicalTable table, Object value, int row);

    void destroyChildComponent(HierarchicalTable table, Component component, int row);
}
