package com.melsaro.diagnostics.client.feature.collections;

import com.melsaro.appcritic.io.LWMDData;
import com.melsaro.diagnostics.client.gui.swing.table.LongCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.TableSorter;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The collections table, whose columns the user can drag into another order.
 */
public class CollectionsScrollPaneTest {

    @Test
    public void draggedColumnsKeepTheirRenderersAndTooltips() {
        CollectionsScrollPane pane = new CollectionsScrollPane(
                ResourceManager.getResourceManager(ResourceManagerKey.class), null) {
            void selectionChanged(CollectionStats[] stats) {
            }
        };
        JTable table = (JTable) pane.getViewport().getView();
        LWMDData.Sample sample = new LWMDData.Sample();
        sample.collectionClass = "java.util.HashMap";
        sample.containedClass = "Order";
        sample.allocationPoint = "Shop.init";
        sample.totalSize = 4096;
        sample.totalGrowth = 512;
        sample.topNLists = 1;
        CollectionsTableModel model = (CollectionsTableModel) ((TableSorter) table.getModel()).getModel();
        model.setCollections(Collections.singleton(new CollectionStats(sample)));
        model.fireTableDataChanged();

        // the user drags the Size column to the first position
        table.moveColumn(CollectionsTableModel.SIZE_COLUMN, 0);
        assertTrue(table.getCellRenderer(0, 0) instanceof LongCellRenderer);
        // the Collection column is now second, and its tooltip shows its own text
        JComponent collection = (JComponent) table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1);
        assertEquals("java.util.HashMap", collection.getToolTipText(null));
    }
}
