/*
 * Lists per-thread statistics in eight columns, chooses a renderer per cell, and tracks the
 * stack-trace dialogs opened from it. The constructor installs the model and multi-line headers,
 * and wires a double-click to open a dialog for the selected row. It also makes every selection
 * change refresh the panel's graph and queues selection of the first row. setThreads passes a new
 * snapshot to each open dialog and then to the model. Renderers call isDead, which indexes the
 * threads list, so setThreads must run before rows are painted. Columns 2 to 5 render either as
 * plain numbers or as percentage bars, depending on the panel's show-percent and show-deltas
 * flags.
 */
package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.diagnostics.client.component.view.EnterpriseTable;
import com.melsaro.diagnostics.client.component.view.MultiLineTableHeaderRenderer;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ThreadTable extends EnterpriseTable {

    private final ThreadTableModel tableModel;
    private final ThreadToolPanel threadPanel;
    /**
     * Dialogs opened by addThreadDialog, kept so that setThreads can refresh them; removeDialog
     * takes them out again.
     */
    private final LinkedList<ThreadDialog> threadDialogs;

    private final String title;
    private final ThreadHelper staticInfo;

    /**
     * Snapshot list from the last setThreads, indexed by model row in isDead; null until then.
     */
    private List<JavaThreadInfo> threads;

    private static final Color DEAD_THREAD_COLOR = Color.RED;

    /**
     * One instance of each renderer is shared by all cells, so every call must reset all state it
     * changes.
     */
    final StringCellRenderer stringRenderer = new StringCellRenderer();
    final ProgressBarCellRenderer barRenderer = new ProgressBarCellRenderer();
    final TableColumnModel columnModel = getColumnModel();
    final DoubleCellRenderer doubleCellRenderer = new DoubleCellRenderer();
    final LongCellRenderer longCellRenderer = new LongCellRenderer();
    final DateCellRenderer dateCellRenderer = new DateCellRenderer();

    ThreadTable(ThreadToolPanel panel, final IResourceManager resourceManager,
        ThreadHelper staticInfo) {
        threadPanel = panel;
        threadDialogs = new LinkedList<>();
        this.staticInfo = staticInfo;
        tableModel = new ThreadTableModel(resourceManager, panel, staticInfo);
        super.setModel(tableModel);
        title = resourceManager.getString("profiler.thread_tool_panel.stack_trace_title");

        //Hack to allow word wraps in table headers:
        //set a multi-line header renderer on every table column.
        TableCellRenderer headerRenderer = new MultiLineTableHeaderRenderer(this);

        for (int colIndex = 0; colIndex < getColumnModel().getColumnCount(); colIndex++) {
            TableColumn col = getColumnModel().getColumn(colIndex);
            col.setHeaderRenderer(headerRenderer);

        }

        MouseAdapter listener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a double click opens a dialog, using the currently selected row.
                if (e.getClickCount() == 2) {
                    addThreadDialog(resourceManager, true);
                }
            }
        };
        addMouseListener(listener);
        getColumnModel().setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        setBackground(Color.WHITE);

        // Every selection change redraws the graph, including the programmatic selection queued
        // below.
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                threadPanel.updateGraph();
            }
        });

        // Deferred to a later event-dispatch turn, so the first row is selected only after the
        // constructor has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getSelectionModel().addSelectionInterval(0, 0);
            }
        });

        // Column indexes here are view indexes, which match model indexes because no column can
        // have been moved yet.
        columnModel.getColumn(0).setPreferredWidth(200);
        columnModel.getColumn(1).setPreferredWidth(150);
        columnModel.getColumn(6).setPreferredWidth(75);
        columnModel.getColumn(7).setPreferredWidth(100);
        columnModel.getColumn(2).setPreferredWidth(75);
        columnModel.getColumn(3).setPreferredWidth(75);
        columnModel.getColumn(4).setPreferredWidth(75);
        columnModel.getColumn(5).setPreferredWidth(75);
    }

    ThreadTableModel getThreadModel() {
        return tableModel;
    }

    void setThreads(List<JavaThreadInfo> threads, HashMap<Integer, JavaThreadInfo> map,
        LinkedList<Date> dates) {
        this.threads = threads;
        // Open dialogs get the new threads and dates before the table model is updated.
        for (ThreadDialog dialog : threadDialogs) {
            dialog.setThreads(threads, dates);
        }
        tableModel.setThreads(threads, map);
    }

    /**
     * Matches by identity, not equals, and removes every matching entry.
     */
    void removeDialog(ThreadDialog dialog) {
        Iterator<ThreadDialog> iterator = threadDialogs.iterator();
        while (iterator.hasNext()) {
            ThreadDialog existing = iterator.next();
            if (existing == dialog) {
                iterator.remove();
            }
        }
    }

    /**
     * When useSelected is true, the dialog opens on the selected row's thread at its current
     * snapshot date. When false, no thread is preselected and the last dump date is used. The
     * useSelected path assumes a row is selected; the thread is looked up by the value of model
     * column 0, wherever the user has moved that column.
     */
    void addThreadDialog(IResourceManager resourceManager, boolean useSelected) {
        JavaThreadInfo threadInfo;
        Date date;
        if (useSelected) {
            threadInfo =
                threadPanel.getNativeDisplayMap().get(getValueAt(getSelectedRow(), convertColumnIndexToView(0)));
            // The dialog opens at the date of that thread's current history entry.
            date = threadInfo.getCurrentThreadHistory().getDate();
        }
        else {
            threadInfo = null;
            date = threadPanel.getThreadDumpDates().getLast();
        }

        ThreadDialog dialog =
            new ThreadDialog(threadPanel.getExternalEnvironment().getFrame(), title,
                threadPanel.getThreadsArray(), threadPanel.getThreadDumpDates(), resourceManager,
                this, threadInfo, date, staticInfo);
        // Registered so later setThreads calls also update this dialog.
        threadDialogs.add(dialog);
    }

    /**
     * Switching on the model index keeps each renderer tied to its data when the user reorders
     * columns. Columns 2 to 4 hold doubles and column 5 holds longs. They show as plain numbers
     * when percentages are off, or when the row's thread is dead while deltas are shown; otherwise
     * they show as bars.
     */
    public TableCellRenderer getCellRenderer(int row, int col) {
        switch (convertColumnIndexToModel(col)) {
        case 0:
        case 6:
        case 7:
            return stringRenderer;
        case 1:
            return dateCellRenderer;
        case 2:
        case 3:
        case 4:
            if (!threadPanel.getShowPercent()
                || (isDead(row) && threadPanel.getShowDeltas())) {
                return doubleCellRenderer;
            }
            return barRenderer;
        case 5:
            if (!threadPanel.getShowPercent()
                || (isDead(row) && threadPanel.getShowDeltas())) {
                return longCellRenderer;
            }
            return barRenderer;
        default:
            return super.getCellRenderer(row, col);
        }
    }

    private boolean isDead(int row) {
        // The view row is mapped through getActualRowAt before the threads list is indexed, so
        // sorted views still find the right thread.
        return threads.get(getActualRowAt(row)).isDead();
    }

    /**
     * Dead threads are drawn red whether or not the row is selected; other rows use the table's
     * normal or selection foreground.
     */
    private class StringCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            Component result =
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);

            if (isDead(row)) {
                result.setForeground(DEAD_THREAD_COLOR);
            }
            else if (isSelected) {
                result.setForeground(table.getSelectionForeground());
            }
            else {
                result.setForeground(table.getForeground());
            }

            return result;
        }
    }

    private class DoubleCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            // Values in these columns must be Double, or the cast fails.
            double cellValue = ((Double) value).doubleValue();
            String text = staticInfo.getDecimalFormater().format(cellValue);

            // Zero is shown as plain "0", whatever the decimal pattern would produce.
            if (cellValue == 0) {
                text = "0";
            }

            // A dead thread has no meaningful delta, so the not-available text replaces the
            // number.
            if (isDead(row) && threadPanel.getShowDeltas()) {
                text = staticInfo.getNotAvailableString();
            }

            // Colors are reset on every call because the shared renderer keeps whatever the
            // previous cell set.
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }

            if (isDead(row)) {
                setForeground(DEAD_THREAD_COLOR);
            }

            setText(text);
            setHorizontalAlignment(SwingConstants.RIGHT);
            return this;
        }
    }

    /**
     * Extends StringCellRenderer to inherit the dead-thread red and the selection colors; it only
     * turns the Long into text first.
     */
    private class LongCellRenderer extends StringCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            String text;
            if (isDead(row) && threadPanel.getShowDeltas()) {
                text = staticInfo.getNotAvailableString();
            }
            else {
                // Values in column 5 must be Long, or the cast fails.
                text = ((Long) value).toString();
            }
            JLabel label =
                (JLabel) super.getTableCellRendererComponent(table, text, isSelected,
                    hasFocus, row, column);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            return label;
        }
    }

    private class DateCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            Date date = (Date) value;
            Component result =
                super.getTableCellRendererComponent(table, staticInfo.getDateFormater().format(
                    date), isSelected, hasFocus, row, column);

            if (isDead(row)) {
                result.setForeground(DEAD_THREAD_COLOR);
            }
            else if (isSelected) {
                result.setForeground(table.getSelectionForeground());
            }
            else {
                result.setForeground(table.getForeground());
            }

            return result;
        }
    }

    /**
     * BasicProgressBarUI draws the bar's text in the selection background over the unfilled part
     * and in the selection foreground over the filled part. This subclass lets the renderer set
     * both colors per cell. Both stay null until a setter is called.
     */
    class CustomUI extends BasicProgressBarUI {
        Color foreground;
        Color background;

        void setSelectionBackground(Color color) {
            background = color;
        }

        void setSelectionForeground(Color color) {
            foreground = color;
        }

        protected Color getSelectionBackground() {
            return background;
        }

        protected Color getSelectionForeground() {
            return foreground;
        }
    }

    /**
     * Percentage bar for columns 2 to 5, with a range of 0 to 100.
     */
    private class ProgressBarCellRenderer extends JProgressBar implements TableCellRenderer {

        private static final int BORDER_SIZE = 2;
        private final Border unselectedBorder = new EmptyBorder(BORDER_SIZE, BORDER_SIZE,
            BORDER_SIZE, BORDER_SIZE);
        private final Border selectedBorder = BorderFactory.createLineBorder(
            getSelectionBackground(), BORDER_SIZE);
        CustomUI customUI;

        ProgressBarCellRenderer() {
            super(JProgressBar.HORIZONTAL, 0, 100);
            setBorder(unselectedBorder);
            setStringPainted(true);
        }

        /**
         * The JProgressBar constructor calls updateUI, so customUI exists before the first render;
         * a look-and-feel change also installs a fresh CustomUI.
         */
        public void updateUI() {
            customUI = new CustomUI();
            setUI(customUI);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            // Read as Number so both the Double and Long columns work.
            double cellValue = ((Number) value).doubleValue();

            ThreadToolPanel.ThreadTallyInformation tally;
            // In delta mode the share is taken of the summed deltas, otherwise of the summed
            // totals.
            if (threadPanel.getShowDeltas()) {
                tally = threadPanel.getDiffTally();
            }
            else {
                tally = threadPanel.getTotalTally();
            }

            double divisor;
            switch (table.convertColumnIndexToModel(column)) {
            case 2:
                divisor = tally.kernelTime;
                break;
            case 3:
                divisor = tally.userTime;
                break;
            case 4:
                divisor = tally.waitTime;
                break;
            case 5:
                divisor = tally.contextSwitches;
                break;
            default:
                // getCellRenderer only returns this renderer for model columns 2 to 5.
                throw new IllegalArgumentException("Unknown column: " + column);
            }

            // A zero or negative total yields 0%, which avoids dividing by zero. Example: a value
            // of 25 with a tally of 200 gives 0.125, then 12.5 after multiplying by 100.
            if (divisor > 0) {
                cellValue = cellValue / divisor;
            }
            else {
                cellValue = 0;
            }

            cellValue = cellValue * 100;

            String text = staticInfo.getDecimalFormater().format(cellValue);

            if (cellValue == 0) {
                text = "0";
            }

            // The colors are swapped so the text contrasts with what is behind it: table
            // foreground over the empty part, and table background over the fill, which is drawn
            // in the table foreground.
            customUI.setSelectionBackground(table.getForeground());
            customUI.setSelectionForeground(table.getBackground());

            setForeground(table.getForeground());
            setBackground(table.getBackground());

            if (isSelected) {
                setBorder(selectedBorder);
            }
            else {
                setBorder(unselectedBorder);
            }

            // For dead threads, the fill and the text over the empty part are both red.
            if (isDead(row)) {
                customUI.setSelectionBackground(DEAD_THREAD_COLOR);
                setForeground(DEAD_THREAD_COLOR);
            }

            text = text + "%";

            // The bar takes the truncated integer, so 12.5 shows a bar at 12, while the text keeps
            // "12.5%" as formatted.
            getModel().setValue((int) cellValue);
            setString(text);
            return this;
        }
    }

}
