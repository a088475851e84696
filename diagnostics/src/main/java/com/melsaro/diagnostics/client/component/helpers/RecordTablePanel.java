/*
 * Shows a RecordTableModel as a sortable Swing table inside a panel, which is built lazily on the
 * first getView call. build feeds the model through a TableSorter into a RecordTable, then
 * installs renderers, header-click sorting, copy support and a mouse listener. That listener reads
 * the record from the record column of the selected row and passes it to click, double-click or
 * context-menu hooks that subclasses override. Every model change re-sorts the sorter through
 * tableChanged. table, sortingModel and copyAdapter are assigned only in build, so the methods
 * that use them rely on getView having run first.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.table.ClickForColumnSortMouseAdapter;
import com.melsaro.diagnostics.client.gui.swing.table.FirstColumnBiggestTableComponentListener;
import com.melsaro.diagnostics.client.gui.swing.table.TableSorter;
import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.SortHeaderRenderer;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class RecordTablePanel implements TableModelListener
{
    /**
     * May be null when the three-argument constructor is used; build registers it as a listener on
     * the model.
     */
    protected final DataSource control;
    protected final RecordTableModel tableModel;
    private JTable table;
    private JPanel panel;
    private TableSorter sortingModel;
    private CopyAdapter copyAdapter;
    private final SolutionNavigator solutionNavigator;
    protected final IResourceManager resources;


    /**
     * Only stores the references; no Swing component exists until getView triggers build.
     */
    public RecordTablePanel(DataSource control, SolutionNavigator solutionNavigator, RecordTableModel model, IResourceManager resources) {
        this.control = control;
        this.solutionNavigator = solutionNavigator;
        this.tableModel = model;
        this.resources = resources;
    }

    public RecordTablePanel(SolutionNavigator solutionNavigator, RecordTableModel model, IResourceManager resources) {
        this(null, solutionNavigator, model, resources);
    }

    public JTable getTable() {
        return this.table;
    }


    /**
     * The first call builds the panel and later calls return the same instance, so build runs at
     * most once through this path.
     */
    public JPanel getView() {
        if(null == this.panel) {
            build();
        }
        return this.panel;
    }

    /**
     * Iterates over the model's column count and uses the same index in the view column model,
     * which holds because build turns off header reordering. A renderer is installed only when
     * getCellRenderer returns one, while every column gets the shared sort header renderer.
     */
    protected void setupRenderersAndListeners() {
        TableCellRenderer headerRenderer = new SortHeaderRenderer(table);

        for(int i = 0; i < tableModel.getColumnCount(); i++) {
            TableColumn col = table.getColumnModel().getColumn(i);

            TableCellRenderer cellRenderer = getCellRenderer(i);
            if(cellRenderer != null) {
                col.setCellRenderer(cellRenderer);
                if(cellRenderer instanceof JComponent) {
                    ((JComponent) cellRenderer).setBackground(Color.WHITE);
                }
            }
            col.setHeaderRenderer(headerRenderer);
        }

        setupMouseListener();
    }

    /**
     * Pressed, released and clicked events all go through handleMouse, and _mouseClicked then
     * decides what each event means.
     */
    protected void setupMouseListener() {
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent mouseEvent) {
                handleMouse(mouseEvent);
            }

            public void mousePressed(MouseEvent mouseEvent) {
                handleMouse(mouseEvent);
            }

            public void mouseReleased(MouseEvent mouseEvent) {
                handleMouse(mouseEvent);
            }

            private void handleMouse(MouseEvent mouseEvent) {
                // Uses the current selection, not the row under the pointer, and does nothing when
                // no row is selected (-1).
                int row = table.getSelectedRow();
                if(row != -1) {
                    int importantColumn = tableModel.getRecordColumnIndex();
                    // The record column index comes from the model and must be converted to a view
                    // index before it is read through the table, which returns sorted view rows.
                    importantColumn = table.convertColumnIndexToView(importantColumn);
                    Object selectedRowValue = table.getValueAt(row, importantColumn);
                    _mouseClicked(selectedRowValue, mouseEvent);
                }
            }
        });
    }

    /**
     * Collects the record-column value of each selected view row in selection order, and returns
     * an empty array when nothing is selected. toArray into an IRecord array throws
     * ArrayStoreException if any value is not an IRecord.
     */
    public IRecord[] getSelectedRecords() {
        List sList = new ArrayList();
        int importantColumn = tableModel.getRecordColumnIndex();
        importantColumn = table.convertColumnIndexToView(importantColumn);
        int[] rows = table.getSelectedRows();
        for(int i = 0; i < rows.length; i++) {
            sList.add(table.getValueAt(rows[i], importantColumn));
        }
        // TODO: Now that we know we're dealing with IRecord, figure out how to
        // get the array into the right type in the first place
        return (IRecord[])sList.toArray(new IRecord[sList.size()]);
    }

    public RecordTableModel getTableModel() {
        return tableModel;
    }

    public TableModel getSortedTableModel() {
        return sortingModel;
    }

    /**
     * Press and release events open the context menu only when the event is the platform popup
     * trigger. Click events dispatch by count: 1 goes to rowClicked, 2 to rowDoubleClicked, and
     * higher counts are ignored. A double-click first delivers a click with count 1, so both hooks
     * fire.
     */
    protected void _mouseClicked(Object selectedRowValue, MouseEvent clickEvent) {
        if(MouseEvent.MOUSE_PRESSED == clickEvent.getID() || MouseEvent.MOUSE_RELEASED == clickEvent.getID()) {
            if(clickEvent.isPopupTrigger()) {
                showContextMenu(this.solutionNavigator, clickEvent, selectedRowValue);
            }
        }
        else {
            int clickCount = clickEvent.getClickCount();
            if(clickCount == 1) {
                rowClicked(this.solutionNavigator, clickEvent, selectedRowValue);
            }
            else if(clickCount == 2) {
                rowDoubleClicked(this.solutionNavigator, clickEvent, selectedRowValue);
            }
        }
    }

    /**
     * Looks up a default renderer by the column's type. A severe message is logged only when there
     * is none and the table also reports no renderer for row 0 of that column. A null result
     * leaves the column's existing renderer in place.
     */
    protected TableCellRenderer getCellRenderer(int col) {
        TableCellRenderer renderer = TableRendering.getDefaultRenderer(tableModel.getColumnType(col));
        if((null == renderer) && (null == table.getCellRenderer(0, col))) {
            LoggerManager.severe(RecordTableModel.class,
                                 "No specified and no default renderer for column[" + col + "] of type " + tableModel.getColumnType(col) +
                                                    "in table model " + tableModel.getClass().getName());
        }
        return renderer;
    }

    /**
     * Sorting stays in step with the data by re-sorting on every model event; events arriving
     * while sortingModel is still null are ignored.
     */
    public void tableChanged(TableModelEvent e) {
        if(null != sortingModel) {
            sortingModel.sort(this);
        }
    }

    protected void rowClicked(SolutionNavigator solutionNavigator, MouseEvent clickEvent, Object selectedRowValue) {
        // No-op, override for special handling to occur for single clicks on rows
    }

    protected void showContextMenu(SolutionNavigator solutionNavigator, MouseEvent mouseEvent, Object selectedRowValue) {
        // No-op, override for special handling to occur for release or pressed clicks on rows
    }

    /**
     * By default a double-click opens a profile only when the value is an IRecord whose node is an
     * ITreeNode; any other value is ignored.
     */
    protected void rowDoubleClicked(SolutionNavigator solutionNavigator, MouseEvent clickEvent, Object event) {
        if(event instanceof IRecord) {
            INode node = ((IRecord)event).getNode();
            if(node instanceof ITreeNode) {
                solutionNavigator.openProfileFor((ITreeNode)node, false);
            }
        }
    }

    /**
     * Select the specified record.
     *
     * @param record
     */
    public void selectRecord(Object record) {
        // Matches by identity (==), not equals. Only the first matching view row is selected,
        // replacing any earlier selection, and scrolled into view. When nothing matches, the
        // selection is left unchanged.
        int recordColumn = getTableModel().getRecordColumnIndex();
        recordColumn = table.convertColumnIndexToView(recordColumn);
        for(int i = 0; i < table.getRowCount(); i++) {
            Object row = table.getValueAt(i, recordColumn);
            if(row == record) {
                table.changeSelection(i, recordColumn, false, false);
                table.scrollRectToVisible(table.getCellRect(i, recordColumn, true));
                break;
            }
        }
    }

    protected IResourceManager getResourceManager() {
        return this.resources;
    }

    /**
     * Steps run in this order: model listener, sorter plus initial sort, control listener, table,
     * UI, selection, copy support, renderers, header sorting, scroll pane. The renderers need the
     * table, and the header adapter needs both table and sorter.
     */
    protected JPanel build() {
        panel = new JPanel();

        // Safe to register before the sorter exists because tableChanged checks sortingModel for
        // null.
        tableModel.addTableModelListener(this);

        // build the table of records
        TableSorter.SortableValueAccessor accessor =  createSortableValueAccessor();

        sortingModel = new TableSorter(this.tableModel,
                                       accessor);
        int sortIndex = tableModel.getInitialSortColumnIndex();
        // The initial sort runs before the table is created, so the first view already shows
        // sorted rows.
        sortingModel.sortByColumn(sortIndex, false);

        // register the control as a listener of the model
        tableModel.addListener(this.control);

        table = createTable(sortingModel);

        // RecordTableUI makes a right-click select the row under the pointer, so context-menu
        // handling sees that row as the selection.
        table.setUI(new RecordTableUI());

        // Turn on row selection
        table.setRowSelectionAllowed(true);
        // Allow any set of rows to be selected
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Kept in a field so dispose can release it.
        copyAdapter = new CopyAdapter(table);

        // We don't want the user to be able to change the order of the columns
        table.getTableHeader().setReorderingAllowed(false);

        // Note that the cellrenderers for each column may be customized
        setupRenderersAndListeners();

        // Header clicks re-sort through the same sorter that tableChanged uses.
        table.getTableHeader().addMouseListener(new ClickForColumnSortMouseAdapter(table, sortingModel, false, true));

        // make the scrollpane the way we want it
        JScrollPane scroller = new JScrollPane(table);

        // add the scrollpane to the panel
        panel.setLayout(new BorderLayout());
        panel.add(scroller, BorderLayout.CENTER);

        panel.setBackground(Color.WHITE);

        // A component listener, so it reacts to the table's size and visibility events, with the
        // scroll pane also passed in.
        table.addComponentListener(new FirstColumnBiggestTableComponentListener(scroller, table));

        return panel;
    }


    /**
     * Requires build to have run, because copyAdapter is assigned only there.
     */
    public void dispose() {
        copyAdapter.dispose();
    }


    /**
     * Create the SortableValueAccessor.  The returned accessor used by the model
     * to retrieve values from the data precicely as if the data came from the
     * table data model.  The created accessor with be used by the sorting mechanism.
     */
    protected TableSorter.SortableValueAccessor createSortableValueAccessor() {
        // Row and column are model indices, because values are read from tableModel directly. The
        // record column sorts by its data's display name rather than by the IRecord object, and
        // every other column sorts by its raw value.
        TableSorter.SortableValueAccessor accessor =
                new TableSorter.SortableValueAccessor() {
                    public Object getSortableValueAt(int row, int column) {
                        Object value = tableModel.getValueAt(row, column);
                        if(column == tableModel.getRecordColumnIndex()) {
                            IRecord record = (IRecord)value;
                            value = record.getData().getDisplayName();
                        }
                        return value;
                    }
                };
        return accessor;
    }

    /**
     * Subclass hook for the table type. The row-selection setting made here is overwritten later
     * in build.
     */
    protected JTable createTable(TableModel sortingModel) {
        JTable ret = new RecordTable(sortingModel);
        ret.setRowSelectionAllowed(false);
        return ret;
    }
}
