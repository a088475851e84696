/*
 * Stores one NodeMetaDataSummary per row in the entity column and computes every displayed column
 * from it when the cell is read. The column positions come from MetaDataManagementControl's index
 * constants.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaDataSummary;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.rc.retroweaver.runtime.Autobox;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class MetaDataManagementModel extends DefaultTableModel implements RecordColumnTableModel {

    IResourceManager resources = null;

    public MetaDataManagementModel(List columnList, IResourceManager resources) {
        super(columnList.toArray(), 0);
        this.resources = resources;
    }

    public Object getValueAt(int row, int column) {
        // Every column reads the summary stored in column 0, regardless of which column was asked
        // for.
        NodeMetaDataSummary summary = (NodeMetaDataSummary) super.getValueAt(row, MetaDataManagementControl.ENTITY_COLUMN);
        Object result = null;

        if (summary == null) {
            // A row without a summary shows null in every column.
            return result;
        }

        switch (column) {
            case MetaDataManagementControl.ENTITY_COLUMN :
                result = summary;
                break;

            case MetaDataManagementControl.TYPE_COLUMN :
                INodeData nodeData = summary.getEntityKey().getLast();
                String nodeDataClassName = nodeData.getClass().getName();
                if (nodeDataClassName != null) {
                    // The resource key is the class name plus ".title.short". For a node class
                    // com.x.Foo, the key is "com.x.Foo.title.short".
                    result = resources.getString(nodeDataClassName + ".title.short");
                }

                break;

            case MetaDataManagementControl.ALERT_COLUMN :
                result = summary.getDescription();
                break;

            case MetaDataManagementControl.LAST_FIRED_COLUMN :
                Long lastFired = summary.getAlertLastFired();
                // The value is divided by 1000 as a long before it is turned into a Double, so the
                // remainder is dropped. For example, 1500 becomes 1.0.
                result = lastFired == null ? null : new Double(lastFired.longValue() / 1000);
                break;

            case MetaDataManagementControl.INFO_COLUMN :
                // The raw flag bits are boxed for the metadata renderer that the view uses on this
                // column.
                result = Autobox.valueOf(summary.getMetaDataFlagBits());
                break;

            default :
                // Any column index outside 0 to 4 is rejected.
                throw new IllegalArgumentException("Illegal column number: " + column);
        }

        return result;
    }

    @Override
    public int getRecordColumnIndex() {
        // Tells the view which column holds the record, and the view then wraps this model for
        // sorting.
        return MetaDataManagementControl.ENTITY_COLUMN;
    }
}
