/*
 * Table of diagnostics records, where each row carries a Summary in the model's record column.
 * setModel wraps a RecordColumnTableModel in a sorting model, and most other methods cast getModel
 * back to SortableTableModel and its actual model to DiagnosticsTableModel. So the wrapped model
 * and the column list must be in place before build, rebuildColumns or rendering run. Selecting a
 * row, or releasing the mouse on a header right of the record column, is reported through
 * viewClicked on the inherited listenable. Long and Double values sort with one numeric
 * comparator, registered with the static ObjectComparatorManager in setModel and addNotify and
 * removed in removeNotify.
 */
package com.melsaro.diagnostics.client.component.view;

import com.jgoodies.uifextras.util.ExtTable;
import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.Searchable;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.client.component.helpers.RecordTableModel;
import com.melsaro.diagnostics.client.component.properties.FilterList;
import com.melsaro.diagnostics.client.component.properties.TableComponentProperties;
import com.melsaro.diagnostics.client.component.table.DiagnosticsColumn;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.gui.swing.table.ColorSwatchRenderer;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This class represents a DiagnosticsTable for
 * displaying values associated with diagnostics.
 */
public class DiagnosticsTable extends EnterpriseTable {

    // -- Fields --
    protected final TableComponentProperties componentProperties;
    /**
     * Shared renderer handed to every column whose id is color.
     */
    private final ColorSwatchRenderer colorRenderer;
    /**
     * Set by setColumnList and read by column index in getCellRenderer and
     * isFittedResizableColumn, so it needs at least one entry per column in that order.
     */
    protected List<DiagnosticsColumn> columnList;
    /**
     * Created once in the constructor and attached to the header in setupHeaderListener.
     */
    private final MouseListener headerListener;
    /**
     * Kept as a field so selectRow can detach and reattach the same instance.
     */
    private final ListSelectionListener selectionListener;
    /**
     * Stays null until setModel receives a RecordColumnTableModel; SearchAction does nothing while
     * it is null.
     */
    protected Searchable searcher;
    private final SearchAction searchAction;

    // -- LC --
    public DiagnosticsTable(TableComponentProperties componentProperties, IResourceManager resources) {

        this.componentProperties = componentProperties;

        // colorRenderer used in this and its subclasses.
        this.colorRenderer = new ColorSwatchRenderer();
        this.headerListener = createHeaderListener();

        this.setExpandableColumn(-1);

        // create the listeners
        this.selectionListener = new SelectionListener();

        // -- search
        this.searchAction = new SearchAction(resources);

        // reset the default editors.
        defaultEditorsByColumnClass.clear();
    }

    /**
     * Only a RecordColumnTableModel gets the AltRowStyledSortingModel wrapper, searching and
     * comparators; any other model is installed as is, while the casts elsewhere in this class
     * expect the wrapped form.
     */
    public void setModel(TableModel tableModel) {
        if (tableModel instanceof RecordColumnTableModel) {

            // base model is a SortingModel
            AltRowStyledSortingModel wrapper = new AltRowStyledSortingModel(tableModel);
            super.setModel(wrapper);
            // Search is set up after the wrapper is installed because DiagnosticsTableSearching
            // reads the record column through the sorting model.
            configureSearching();

            // make sure to register the right comparators for the columns  
            registerComparators();
        }
        else {
            super.setModel(tableModel);
        }
    }

    public String toXML() {
        return ViewXmlHelper.toXML("Table");
    }

    public void setColumnList(List<DiagnosticsColumn> columnList) {
        this.columnList = columnList;
    }

    /**
     * Regenerating columns from the model discards the renderers, editors and header renderers set
     * on the old columns, so setupRenderers and resetColumnWidths must run again afterwards.
     */
    public void rebuildColumns(boolean showDisplayName, int recordColumnIndex) {
        // make sure to recreate the columns
        // of the table.
        createDefaultColumnsFromModel();

        // Hiding the display name only removes the record column from the column model; its values
        // stay in the table model.
        if (!showDisplayName) {
            TableColumnModel model = getColumnModel();
            TableColumn column = model.getColumn(recordColumnIndex);
            model.removeColumn(column);
        }
        
        setupRenderers();
        resetColumnWidths();
    }

    /**
     * The early return keeps an already selected row from producing a selection event.
     */
    public void selectRow(int row) {
        if (row == getSelectedRow()) return;  // no change, so avoid spurious update

        // Detaching the listener around the change keeps a programmatic selection from being
        // reported through viewClicked as if the user had clicked.
        getSelectionModel().removeListSelectionListener(selectionListener);
        this.setRowSelectionInterval(row, row);
        getSelectionModel().addListSelectionListener(selectionListener);
    }

    public void scrollToRow(int index) {
        // Column 0's cell, spacing included, stands for the row; scrolling is skipped only when
        // the viewport shows all of it, so a partly visible row is still scrolled into full view.
        Rectangle cellRect = getCellRect(index, 0, true);
        if (getParent() instanceof JViewport) {
            JViewport viewport = (JViewport) getParent();
            if (viewport.getViewRect().contains(cellRect)) {
                return;  // we're already scrolled there
            }
        }
        scrollRectToVisible(cellRect);
    }

    public void addNotify() {
        super.addNotify();
        // Registered again on each attach because removeNotify drops the Long and Double entries
        // from the manager.
        registerComparators();
        resetColumnWidths();
    }

    public void removeNotify() {
        // Undoes the registration made in addNotify before the superclass detaches the table.
        unregisterComparators();
        super.removeNotify();
    }

    // -- DiagnosticsView --
    public void build() {
        super.build();

        // setupRenderers reads the sorting model and columnList, so both must be set before build.
        setupRenderers();
        setupListenersAndSelections();
    }

    public List<DiagnosticsColumn> getColumnList() {
        return columnList;
    }

    public FilterList getExcludedList() {
        return componentProperties.getExcludedList();
    }

    public String getTitle() {
        return null;
    }

    // -- Listeners & Selection --
    protected void setupListenersAndSelections() {
        setupListSelection();
        setupHeaderListener();
        setupSearchListener();
    }


    /**
     * Maps the view row through the sorting wrapper to the underlying row; the column index goes
     * to the underlying model unchanged. A row or column of -1, such as getSelectedRow with
     * nothing selected, yields null.
     */
    public Object getValueAt(int row, int column) {
        if (-1 != row && -1 != column) {
            SortableTableModel stm = ((SortableTableModel) getModel());
            final int actualRow = stm.getActualRowAt(row);
            return stm.getActualModel().getValueAt(actualRow, column);
        }

        return null;
    }

    // -- Rendering --
    protected void setupRenderers() {
        // One header renderer instance is shared by all columns.
        TableCellRenderer headerRenderer = new MultiLineTableHeaderRenderer(this);
        final DiagnosticsTableModel dtm = getDiagnosticsModel();
        final int recordIndex = dtm.getRecordColumnIndex();

        // for each column
        for (int colIndex = 0; colIndex < getColumnModel().getColumnCount(); colIndex++) {
            TableColumn col = getColumnModel().getColumn(colIndex);
            // Calls the single-argument overload below; a null result leaves the column's existing
            // renderer in place.
            TableCellRenderer renderer = getCellRenderer(colIndex);
            TableCellEditor editor = getCellEditor(colIndex);

            if (renderer != null) {
                col.setCellRenderer(renderer);

                // Check box renderers get a white background and stay enabled.
                if (renderer instanceof JCheckBox) {
                    JCheckBox theBox = (JCheckBox) renderer;
                    theBox.setBackground(Color.WHITE);
                    theBox.setEnabled(true);
                }
                else if (renderer instanceof JLabel) {
                    JLabel theLabel = (JLabel) renderer;

                    // right-align if we're not the record column and not node data
                    if (colIndex != recordIndex && col instanceof DiagnosticsColumn && !((DiagnosticsColumn) col).isNodeData()) {
                        // Only a DiagnosticsColumn outside the record column whose isNodeData is
                        // false is right-aligned; e.g. with record index 0, a metric column at
                        // index 3 is right-aligned while column 0 is not.
                        theLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                    }

                    // The tooltip copies whatever text the renderer label holds at setup time, not
                    // the text of each cell.
                    theLabel.setToolTipText(theLabel.getText());
                }
            }

            if (editor != null) {
                col.setCellEditor(editor);
            }

            col.setHeaderRenderer(headerRenderer);
        }
    }

    /**
     * Precondition: setModel installed the sorting wrapper around a DiagnosticsTableModel, or
     * these casts throw ClassCastException.
     */
    protected DiagnosticsTableModel getDiagnosticsModel() {
        final SortableTableModel stm = (SortableTableModel) getModel();
        return (DiagnosticsTableModel) stm.getActualModel();
    }

    protected void setupListSelection() {
        setRowSelectionAllowed(true);
        // Single selection matches SelectionListener, which reads only getSelectedRow.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(selectionListener);
    }

    private MouseListener createHeaderListener() {
        MouseListener listener = new MouseAdapter() {
            public void mouseReleased(MouseEvent mouseEvent) {
                int selectedColumnIndex = columnAtPoint(mouseEvent.getPoint());

                // since we've setup a dynamic column model we can rely on
                // the primary key column not changing
                SortableTableModel stm = (SortableTableModel) getModel();
                RecordColumnTableModel tableModel = (RecordColumnTableModel) stm.getActualModel();
                int recordColumnIndex = tableModel.getRecordColumnIndex();
                //noinspection unchecked
                if (selectedColumnIndex > recordColumnIndex) {
                    // columnAtPoint gives a view index that is compared with the model's record
                    // index; e.g. with record index 0, a release on column 2 sends Integer 2,
                    // while a release outside any column gives -1 and sends nothing.
                    listenable.getInputListener().viewClicked(new Integer(selectedColumnIndex), mouseEvent);
                }
            }
        };

        return listener;
    }

    protected void setupHeaderListener() {
        JTableHeader header = getTableHeader();
        header.addMouseListener(headerListener);
    }

    // -- Searching --
    protected void configureSearching() {
        searcher = new DiagnosticsTableSearching(this);
    }

    protected void setupSearchListener() {
        // WHEN_IN_FOCUSED_WINDOW lets Ctrl+F fire while any component in the table's window has
        // focus, not only the table.
        KeyStroke searchStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(searchStroke, "search");
        getActionMap().put("search", searchAction);
    }

    // -- Per-Column Methods --

    protected TableCellRenderer getCellRenderer(int col) {
        final DiagnosticsTableModel dtm = getDiagnosticsModel();
        // The column id comes from columnList at the same index, so the list must follow the
        // column order.
        String columnId = columnList.get(col).getColumnId();

        TableCellRenderer def;
        if (columnId.equals("color")) {
            def = colorRenderer;
        }
        else {
            // get renderer from factory...
            final TableCellRenderer renderer = TableRendering.getDefaultRenderer(dtm.getColumnType(col));

            // A missing factory renderer is logged only when the per-cell lookup also gives null;
            // the result may still be null, and setupRenderers then leaves the column alone.
            if (renderer==null && getCellRenderer(0,col) == null) {
                LoggerManager.severe(RecordTableModel.class, "No specified and no default renderer for column[" + col + "] of type " + dtm.getColumnType(col) + "in table model " + dtm.getClass().getName());
            }
            def = renderer;
        }
        
        return def;
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer renderer;

        final DiagnosticsTableModel dtm = getDiagnosticsModel();
        // With cell spanning on, every cell uses the IRECORD renderer whatever its row or column;
        // otherwise the JTable lookup applies.
        if (dtm.isCellSpanOn()) {
            renderer = TableRendering.getDefaultRenderer(TableRendering.ColumnType.IRECORD);
        }
        else {
            renderer = super.getCellRenderer(row, column);
        }

        return renderer;
    }

    protected TableCellEditor getCellEditor(int col) {
        TableCellEditor def = null;
        final DiagnosticsTableModel dtm = this.getDiagnosticsModel();

        // Only the chart column gets an editor, a new BooleanEditor on each call; the constructor
        // cleared JTable's per-class default editors, so other columns get none from that lookup.
        if (col == dtm.getChartColumnIndex()) {
            def = new ExtTable.BooleanEditor();
        }
        return def;
    }

    public boolean isFittedResizableColumn(int col) {
        final Metric.Type metricType = columnList.get(col).getMetricType();
        final SortableTableModel stm = (SortableTableModel) getModel();
        final DiagnosticsTableModel dtm = (DiagnosticsTableModel) stm.getActualModel();

        // True for the chart, color and metadata columns and for any column whose metric type from
        // columnList is STATUS.
        return (col == dtm.getChartColumnIndex() ||
                col == dtm.getColorColumnIndex() ||
                col == dtm.getMetaDataColumnIndex() ||
                Metric.Type.STATUS.equals(metricType));
    }

    private void registerComparators() {
        // One instance serves both Long and Double, and both compare through doubleValue.
        NumericComparator comparator = new NumericComparator();
        ObjectComparatorManager.registerComparator(Long.class, comparator);
        ObjectComparatorManager.registerComparator(Double.class, comparator);
    }

    private void unregisterComparators() {
        ObjectComparatorManager.unregisterComparator(Long.class);
        ObjectComparatorManager.unregisterComparator(Double.class);
    }

    private class SelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent selectionEvent) {
            // if not adjusting then...
            if (selectionEvent.getValueIsAdjusting()) {
                // Events sent while the selection is still adjusting are skipped, so a drag
                // reports only its final row.
                return;
            }
            // A single-index event whose row is not selected is a deselection and is not reported.
            if (selectionEvent.getFirstIndex() == selectionEvent.getLastIndex()
                    && !getSelectionModel().isSelectedIndex(selectionEvent.getFirstIndex())) {
                return;
            }

            int rowCount = getRowCount();
            if (rowCount > 0) {
                // With rows present but none selected, as after the selection is cleared, nothing
                // is reported.
                if (DiagnosticsTable.this.getSelectedRow() < 0) {
                    return;
                }

                // since we've setup a dynamic column model we can rely on
                // the primary key column not changing
                final DiagnosticsTableModel actualModel = getDiagnosticsModel();
                // The record column value of the selected row is cast to Summary and sent through
                // viewClicked with a synthetic MOUSE_RELEASED event at 0,0, no modifiers and a
                // click count of 1.
                final Summary selected = (Summary)
                        DiagnosticsTable.this.getValueAt(
                                DiagnosticsTable.this.getSelectedRow(),
                                actualModel.getRecordColumnIndex());

                //noinspection unchecked
                listenable.getInputListener().
                        viewClicked(selected, new MouseEvent(
                                DiagnosticsTable.this,
                                MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(),
                                0, 0, 0, 1, false));
            }
        }
    }

    private class SearchAction extends AbstractAction {
        public SearchAction(IResourceManager resources) {
            // The action's name comes from the table.search resource.
            putValue(Action.NAME, resources.getString("table.search"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            if (null != searcher) {
                requestFocus();
                // Focus moves to the table first, then the search popup opens with empty text.
                searcher.showPopup("");
            }
        }
    }

    /**
     * Orders Numbers by double value with NaN lowest; compare(Object, Object) casts both
     * arguments, so a non-Number throws ClassCastException.
     */
    private static class NumericComparator implements Comparator {
        public int compare(Number first, Number second) {
            final int result;
            // NaN's sort below all other values
            if (first instanceof Double && ((Double) first).isNaN() &&
                    second instanceof Double && ((Double) second).isNaN()) {
                // Two NaN values are equal, and NaN ranks below everything else: compare(NaN,
                // -5.0) returns -1 and compare(3.0, NaN) returns 1.
                result = 0;
            } else if (first instanceof Double && ((Double) first).isNaN()) {
                result = -1;
            } else if (second instanceof Double && ((Double) second).isNaN()) {
                result = 1;
            } else {
                final double firstValue = first.doubleValue();
                final double secondValue = second.doubleValue();

                // sort a zero above Double.MIN_VALUE
                if (0.0 == firstValue && Double.MIN_VALUE == secondValue) {
                    // Zero ranks above Double.MIN_VALUE, the smallest positive double, reversing
                    // their numeric order: compare(0.0, 4.9E-324) returns 1 and the swapped call
                    // returns -1. All other pairs follow plain numeric order.
                    result = 1;
                } else if (Double.MIN_VALUE == firstValue && 0.0 == secondValue) {
                    result = -1;
                } else if (firstValue > secondValue) {
                    result = 1;
                } else if (firstValue < secondValue) {
                    result = -1;
                } else {
                    result = 0;
                }
            }

            return result;
        }

        public int compare(Object first, Object second) {
            return compare((Number) first, (Number) second);
        }
    }
}
