/*
 * Shows a dialog listing the given records in a multi-select table with total, average and count
 * latency columns, and keeps the user's choice for the caller to read after it closes. The OK
 * button and a row double-click each store the chosen records, set the OK flag and dispose the
 * dialog; Cancel clears the choice and disposes. A windowClosed listener then detaches the table
 * panel and nulls the choice unless OK was flagged, so getSelected returns null after Cancel or
 * the window's close box.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.OkCancelPanel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * Asks the user to choose from a set of Records
 */
public class RecordSelectionDialog extends PDialog {
    private static final String KEY_PREFIX = "profiler.record_selection_dialog";
    /**
     * Null until OK or a double-click stores a choice, and forced back to null when the window
     * closes without OK.
     */
    private IRecord[] selected = null;
    /**
     * Set only by the OK button and the double-click handler; windowClosed reads it to decide
     * whether to keep the selection.
     */
    private boolean okSelected = false;

    public RecordSelectionDialog(String entityType, JLabel extraLabel, ExternalEnvironment external,
                                 SolutionNavigator nav, IResourceManager resourceManager, Set<IRecord> records) {
        super(external.getFrame(), resourceManager.getString(KEY_PREFIX + ".title"), true);
        SelectionTableModel ptm = new SelectionTableModel(entityType, records, resourceManager);
        final RecordTablePanel recordPanel = new RecordTablePanel(nav, ptm, resourceManager) {
            // Override so that double-click will quickly allow selection
            protected void rowDoubleClicked(SolutionNavigator navigator,
                                            MouseEvent clickEvent, Object selectedValue) {
                // A double-click picks only the clicked row, even if several rows were selected
                // before.
                RecordSelectionDialog.this.selected = new IRecord[] {(IRecord)selectedValue};
                RecordSelectionDialog.this.okSelected = true;
                RecordSelectionDialog.this.dispose();
            }
            // Force multiselect
            protected JTable createTable(TableModel sortingModel) {
                JTable ret = super.createTable(sortingModel);
                ret.setRowSelectionAllowed(true);
                ret.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                return ret;
            }
        };
        // DISPOSE_ON_CLOSE makes the close box dispose the dialog, so windowClosed runs on that
        // path as it does after each dispose() call below.
        setEscapeHidesDialog();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent we) {
                // Detach record table from its sorting model
                recordPanel.dispose();
                // Cancel already clears the selection; this also covers closing through the close
                // box, where no button handler runs.
                if (!okSelected)
                    selected = null;
            }
        });
        OkCancelPanel okCancel = new OkCancelPanel(true);
        // Judged by the handlers, button 1 acts as OK and button 2 as Cancel.
        JButton jb = okCancel.getButton(1);
        jb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The table allows multiple interval selection, so this can return several
                // records.
                selected = recordPanel.getSelectedRecords();
                okSelected = true;
                dispose();
            }
        });
        jb = okCancel.getButton(2);
        jb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                selected = null;
                dispose();
            }
        });
        getContentPane().setLayout(new BorderLayout());
        if (null != extraLabel) {
            getContentPane().add(extraLabel, BorderLayout.NORTH);
        }
        getContentPane().add(recordPanel.getView(), BorderLayout.CENTER);
        getContentPane().add(okCancel, BorderLayout.SOUTH);
        // pack() sizes the dialog from this preferred size of 700 by 300.
        setPreferredSize(new Dimension(700, 300));
        setMaximumSize(new Dimension(700, 700));
        setBackground(Color.WHITE);
        pack();
    }
    public IRecord[] getSelected() {
        return selected;
    }

    private static class SelectionTableModel extends AggregateEventTableModel {
        public SelectionTableModel(String what, Collection records, IResourceManager resourceManager) {
            // Each row is a column title and its Metric, as setColumns requires; the first column,
            // titled with the entity type, has a null metric because it holds the record itself.
            super(new Object[][] {{what, null},
                                  {resourceManager.getString(KEY_PREFIX + ".total_time_column"),
                                      Metric.getMetric(Metric.Type.TOTAL, "latency")},
                                  {resourceManager.getString(KEY_PREFIX + ".avg_time_column"),
                                      Metric.getMetric(Metric.Type.AVERAGE, "latency")},
                                  {resourceManager.getString(KEY_PREFIX + ".count_column"),
                                      Metric.getMetric(Metric.Type.COUNT, "latency")}},
                  records);
        }
        /**
         * Column 1 is the total latency column.
         */
        public int getInitialSortColumnIndex() {
            return 1;
        }

        /**
         * Left empty so the table keeps only the records passed to the constructor.
         */
        public void addListener(DataSource control) {
            // Does not listen for data changes
        }
    }
}
