package com.melsaro.diagnostics.client.gui.swing.treetable;

import javax.swing.tree.TreeModel;

/**
 * TreeTableModel is the model used by a JTreeTable. It extends TreeModel
 * to add methods for getting inforamtion about the set of columns each
 * node in the TreeTableModel may have. Each column, like a tree node, has a name
 * and a type associated with it. Contrary to what the name of this package
 * implies, nodes in the TreeTableModel do not have to be of type
 * TreeTableNode.
 */
public interface TreeTableModel extends TreeModel {

	/** Returns the number of columns in this table model. This value may
	 * be static or dynamic.
	 */
	public int getColumnCount();

	/** Returns the string name for the column with the given index.
	 */
	public String getColumnName(int column);

	/** Returns the type for the class in the given column which nodes may
	 * have values of.
	 */
	public Class getColumnClass(int column);

	/** Returns the value of the node for the speciifed column.
	 */
	public Object getValueAt(Object node, int column);

	/** Determines if the value associated with the specified column is
	 * editable.
	 */
	public boolean isCellEditable(Object node, int column);

	/** Stores the specified value for the node and column.
	 */
	public void setValueAt(Object aValue, Object node, int column);
}
