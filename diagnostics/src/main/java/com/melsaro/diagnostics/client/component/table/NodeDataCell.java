/*
 * Pairs one node's data with a table column, so the cell's value is looked up by the column's
 * value key. Cells order by that string value, with missing values first.
 */
package com.melsaro.diagnostics.client.component.table;

import com.melsaro.diagnostics.common.io.INodeData;

public class NodeDataCell implements Comparable<NodeDataCell> {
    private final DiagnosticsColumn column;
    private final INodeData nodeData;

    public NodeDataCell(DiagnosticsColumn column, INodeData nodeData) {
        this.column = column;
        this.nodeData = nodeData;
    }

    public INodeData getNodeData() {
        return nodeData;
    }

    public String getValue() {
        String keyValue = column.getValueKey();
        return nodeData.getValueForKey(keyValue);
    }

    /**
     * Cells compare by the strings' natural order. Two missing values are equal, and a null value
     * against "a" gives -1.
     */
    public int compareTo(NodeDataCell other) {
        String ourValue = getValue();
        String otherValue = other.getValue();
        // A cell with no value sorts before any other cell.
        if (null == ourValue) {
            return null == otherValue ? 0 : -1;
        }
        if (null == otherValue) {
            return 1;
        }
        return ourValue.compareTo(otherValue);
    }
}
