package com.melsaro.diagnostics.client.feature.exceptions;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.table.AltRowHilightJTable;
import com.melsaro.diagnostics.client.gui.swing.table.ByColumnTableCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.ClickForColumnSortMouseAdapter;
import com.melsaro.diagnostics.client.gui.swing.table.FirstColumnBiggestTableComponentListener;
import com.melsaro.diagnostics.client.gui.swing.table.LongTableCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.TableSorter;
import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.SortHeaderRenderer;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The exceptions panel is mostly a scrollable table requiring lots of Swing stuff...
 */
class ExceptionsScrollPane extends JScrollPane {
    /** the current list of exceptions */
    List<ExceptionEntry> exceptions;

    /** the model holding the exceptions table values */
    private ExceptionsTableModel tableModel;

    /** the sorter for above model */
    private TableSorter sorter;

    /** the exceptions table */
    private JTable table;

    /** renderer used to show exceptions stack trace */
    private ByColumnTableCellRenderer stackRenderer;

    /** util utility class to set the row height properly */
    private RowResizer rowResizer;

    /** parent/frame for this panel */
    private ExternalEnvironment external;

    /** datasource listener  */
    private DataListener dataListener;

    /** resource manager for this instance */
    private final IResourceManager resourceManager;

    /** the concrete table column indices, use in the code for readability. */
    private static final int STACK__COLUMN = 0, COUNT_COLUMN = 1;

    /**
     * Constructor - inits the components.
     *
     * @param control used to register for exception list callbacks
     * @param external parent of this panel
     * @param resourceManager resource manager for builing localized strings
     */
    public ExceptionsScrollPane(DataSource control,
                                ExternalEnvironment external,
                                IResourceManager resourceManager) {

        this.external = external;
        this.resourceManager = resourceManager;

        // initially there are no exceptions
        exceptions = Collections.EMPTY_LIST;

        tableModel = new ExceptionsTableModel(this, resourceManager);
        // The table reads through the sorter, so view row indexes differ from indexes in the
        // exceptions list.
        sorter = new TableSorter(tableModel);
        table = new AltRowHilightJTable(sorter);

        setViewportView(table);

        // set up the columns and their renderers
        table.getColumnModel().setColumnSelectionAllowed(false);
        table.setDefaultRenderer(Long.class, new LongTableCellRenderer());
        // The stack column uses its own renderer, which can resize rows to fit the multi-line
        // previews.
        stackRenderer = new ByColumnTableCellRenderer(STACK__COLUMN, table);
        rowResizer = new RowResizer();
        table.setDefaultRenderer(ExceptionEntry.class, stackRenderer);

        table.setRowSelectionAllowed(false);

        table.setBackground(Color.WHITE);

        // use custom table header for sorting
        MouseAdapter listMouseListener = new ClickForColumnSortMouseAdapter(table, sorter, false, true) {
            public void mouseClicked (MouseEvent e) {
                super.mouseClicked(e);
                // Sorting reorders rows of differing heights, so row heights are recomputed on the
                // Swing thread after each header click.
                SwingThreader.callInSwingThread(rowResizer);
            }
        };

        table.getTableHeader().addMouseListener(listMouseListener);
        table.getTableHeader().setDefaultRenderer(new SortHeaderRenderer(table));

        // keep the first (stack trace) column the biggest
        table.addComponentListener(new FirstColumnBiggestTableComponentListener(this, table));

        // double click a row to view details in a dialog
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    // A double click opens details for the selected row; the first click of the
                    // pair has already selected it.
                    rowDoubleClicked(me);
                }
            }
        });

        // default sort by count column in reverse... most exceptions on top
        sorter.sortByColumn(COUNT_COLUMN, false);

        dataListener = new DataListener.Adapter() {
            public void exceptionListChanged(HashMap<String, MutableLong> newExceptionList) {
                ExceptionsScrollPane.this.exceptionListChanged(newExceptionList);
            }
        };

        control.addListener(dataListener);
    }

    /**
     * New exception list is availbale.
     *
     * @param newExceptionList the new exception list
     */
    public void exceptionListChanged(HashMap<String, MutableLong> newExceptionList) {
        // Each update builds a fresh list of entries, with map keys as stack traces and values as
        // counts.
        ArrayList<ExceptionEntry> al = new ArrayList<ExceptionEntry>();

        for (Map.Entry me : newExceptionList.entrySet()) {
            al.add(new ExceptionEntry(((MutableLong)me.getValue()).longValue(), (String)me.getKey(), resourceManager));
        }

        // The list is replaced before the model fires its change, so listeners read the new rows.
        exceptions = al;

        tableModel.fireTableDataChanged();

        // Sorts again so the new rows keep the active sort order, by default highest count first.
        sorter.sort(this);

        // Row heights depend on the new preview texts, so they are resized after the sort, on the
        // Swing thread.
        SwingThreader.callInSwingThread(rowResizer);
    }

   /**
     * handle dbl click on a row
     *
     * @param me the mouse event
     */
    public void rowDoubleClicked(MouseEvent me) {
        int row = table.getSelectedRow();
        if (row != -1) {
            int index = tableModel.getEntryColumnIndex();
            // The row is a view index and is read through the table, so the sorter maps it to the
            // right entry.
            ExceptionEntry entry = (ExceptionEntry) table.getValueAt(row, index);
            ExceptionDetailPanel.showInDialog(external, entry, resourceManager);
        }
    }

    /**
     * Work to be done on the Swing thread to adjust the row sizes.
     */
    private class RowResizer extends SwingRunnable {
        /**
         * work to be done in swing thread
         */
        protected void doSwingWork() {
            stackRenderer.resizeRows();
        }
    }
}
