package com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * JSortTable enables sorting capability within a JTable at no additional coding time.
 * No setup code is necessary.
 *
 * The JSortTable currently supports the sorting of only one column at a time. The JSortTable is aware of
 * which column is being sorted on by maintaining the column's index of the TableModel being initially
 * loaded (See TableSorter for a detailed explanation).
 *
 * In addition, it also maintains whether the last sorted column is sorted in ascending or descending order.
 *
 */
public class JSortTable extends JTable implements MouseListener {
    /**
     * -1 means no column is sorted yet; getColumnIndexAtX also returns -1 off any column.
     */
    private int sortedColumnIndex = -1;
    private boolean sortedColumnAscending = true;

    /**
     * The header listener is attached during construction, so sorting works without further setup.
     */
    public JSortTable(TableModel model) {
        super(model);
        initSortHeader();
    }

    protected void initSortHeader() {
        JTableHeader header = getTableHeader();
        header.addMouseListener(this);
    }

    //by default all model columns are sortable
    public boolean isModelColumnSortable(int column) {
        return true;
    }

    //by default all the view columns are sortable
    public boolean isViewColumnSortable(int column) {
        return true;
    }

    public int getSortedColumnIndex() {
        return (sortedColumnIndex);
    }

    /**
     * Both setters repaint the header so the sort indicator follows the new state at once.
     */
    public void setSortedColumnIndex(int sortCol) {
        sortedColumnIndex = sortCol;
        JTableHeader header = getTableHeader();
        header.repaint();
    }

    public boolean isSortedColumnAscending() {
        return (sortedColumnAscending);
    }

    public void setSortedColumnAscending(boolean isAscending) {
        sortedColumnAscending = isAscending;
        JTableHeader header = getTableHeader();
        header.repaint();
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
    }

    /**
     * Handles a mouse click from the JTableHeader.
     */
    public void mouseClicked(MouseEvent event) {
        TableColumnModel colModel = getColumnModel();
        int index = colModel.getColumnIndexAtX(event.getX());

        //check to see if column is sortable
        if (!isViewColumnSortable(index)) {
            return;
        }
        // The model index is kept, so the sort state stays with the column when it is moved.
        index = convertColumnIndexToModel(index);

        //sort the column
        if ((event.getClickCount() == 1) && (index != -1)) {
            // Clicking the sorted column again flips the direction; a new column keeps the
            // previous direction.
            if (sortedColumnIndex == index) {
                sortedColumnAscending = !sortedColumnAscending;
            }
            sortedColumnIndex = index;
        }

        //update header
        JTableHeader header = getTableHeader();
        if (header != null) {
            header.repaint();
        }
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

}
