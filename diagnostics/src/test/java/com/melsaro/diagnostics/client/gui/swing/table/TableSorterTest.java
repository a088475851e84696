package com.melsaro.diagnostics.client.gui.swing.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.JSortTable;
import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.SortHeaderRenderer;

import org.junit.Before;
import org.junit.Test;

/**
 * Sorting of a table through its sorter, as a user does it by clicking the column headers.
 */
public class TableSorterTest {

    private DefaultTableModel model;
    private TableSorter sorter;
    private JTable table;

    @Before
    public void setUp() {
        model = new DefaultTableModel(new Object[][] {
            {"beta", 20L}, {"alpha", 30L}, {"gamma", 10L}, {"delta", 20L}
        }, new Object[] {"Name", "Count"});
        sorter = new TableSorter(model);
        table = new JTable(sorter);
        table.setSize(200, 100);
        table.getTableHeader().setSize(200, 20);
        table.doLayout();
    }

    private void clickHeader(int column, int modifiers) {
        int x = table.getCellRect(0, column, true).x + 5;
        MouseEvent click = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0L, modifiers, x, 5, 1,
                false, MouseEvent.BUTTON1);
        new ClickForColumnSortMouseAdapter(table, sorter, false, false).mouseClicked(click);
    }

    private String names() {
        StringBuffer order = new StringBuffer();
        for (int row = 0; row < table.getRowCount(); row++) {
            order.append(table.getValueAt(row, table.convertColumnIndexToView(0))).append(' ');
        }
        return order.toString().trim();
    }

    @Test
    public void headerClickSortsAscendingAndShiftClickDescending() {
        clickHeader(1, 0);
        // Equal counts keep the order of the model (beta before delta).
        assertEquals("gamma beta delta alpha", names());
        assertEquals(2, sorter.getSelectedRawRowIndex(0));

        clickHeader(1, InputEvent.SHIFT_MASK);
        assertEquals("alpha beta delta gamma", names());
    }

    @Test
    public void aSortedColumnKeepsItsSortStateWhenDraggedToAnotherPosition() {
        JSortTable sortTable = new JSortTable(sorter);
        table = sortTable;
        ClickForColumnSortMouseAdapter adapter = new ClickForColumnSortMouseAdapter(sortTable, sorter, false, false);
        MouseEvent countClick = new MouseEvent(sortTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0L, 0,
                sortTable.getCellRect(0, 1, true).x + 5, 5, 1, false, MouseEvent.BUTTON1);
        sortTable.mouseClicked(countClick);
        adapter.mouseClicked(countClick);
        assertEquals("gamma beta delta alpha", names());

        // the user drags the sorted Count column in front of Name
        sortTable.moveColumn(1, 0);
        assertEquals(1, sortTable.getSortedColumnIndex());
        SortHeaderRenderer header = new SortHeaderRenderer(sortTable);
        assertNotNull(((JLabel) header.getTableCellRendererComponent(sortTable, "Count", false, false, -1, 0)).getIcon());
        assertNull(((JLabel) header.getTableCellRendererComponent(sortTable, "Name", false, false, -1, 1)).getIcon());

        // clicking the Count column again, now at the first position, reverses its order
        MouseEvent movedCountClick = new MouseEvent(sortTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0L, 0,
                sortTable.getCellRect(0, 0, true).x + 5, 5, 1, false, MouseEvent.BUTTON1);
        sortTable.mouseClicked(movedCountClick);
        adapter.mouseClicked(movedCountClick);
        assertEquals(1, sortTable.getSortedColumnIndex());
        assertFalse(sortTable.isSortedColumnAscending());
        assertEquals("alpha beta delta gamma", names());
    }

    @Test
    public void rowsAddedToTheModelAreSortedIn() {
        clickHeader(0, 0);
        model.addRow(new Object[] {"aardvark", 5L});
        assertEquals("aardvark alpha beta delta gamma", names());
        assertEquals(4, sorter.getSelectedRawRowIndex(0));
    }

    @Test
    public void accessorDecidesTheSortValue() {
        // Sorting on the length of the name instead of the name itself.
        sorter = new TableSorter(model, new TableSorter.SortableValueAccessor() {
            public Object getSortableValueAt(int row, int column) {
                return ((String) model.getValueAt(row, column)).length();
            }
        });
        table.setModel(sorter);
        sorter.sortByColumn(0, false);
        assertEquals("alpha gamma delta beta", names());
    }
}
