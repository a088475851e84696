package com.jidesoft.grid;

import com.jidesoft.utils.Lm;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.table.TableModel;

/**
 * The FilterableTableModel can wrap an existing table model and add the filtering
 * functionality. To use this class, you need to wrap the existing table model
 * with FilterableTableModel. Call addFilter to customize the dataset. For
 * example, call addFilter(someColumnIndex, someFilter);
 * Then call setFiltersApplied(true).
 *
 * @see com.jidesoft.grid.TableFilter
 */
public class FilterableTableModel extends DefaultTableModelWrapper {
    /**
     * The MultiValuedMap which contains all filters. The key is the column index.
     * Each value, a List, contains all filters for this column.
     */
    protected MultiValuedMap _filters = new MultiValuedMap();

    /**
     * Special column index parameter indicating all column.
     */
    public final static int ALL_COLUMNS = -1;

    /**
     * Special column index parameter indicating any column.
     */
    public final static int ANY_COLUMNS = -2;

    /**
     * A property indicating if filters are applied or not. By default, it is
     * false. This property allows users to temporarily disables all filters
     * without actually clear them.
     */
    protected boolean _filtersApplied = false;

    static {
        if (!Lm.isGridProductPurchased()) {
            Lm.showInvalidProductMessage(FilterableTableModel.class.getName(), 4);
        }
    }

    /**
     * The full constructor allows you to specify the underlying TableModel of
     * this AbstractTableModel.
     */
    public FilterableTableModel(TableModel model) {
        // The initial mapping is built before any filter is applied, so every row starts out
        // shown.
        super(model);
        setCacheEnabled(false);
        reallocateIndexes();
    }

    protected void tableDataChanged() {
        // apply filters
        updateIndexes();
        fireTableDataChanged();
    }

    protected void tableStructureChanged() {
        updateIndexes();
        fireTableStructureChanged();
    }

    /**
     * The mapping is rebuilt first so getRowAt answers for the new rows; rows hidden by filters
     * fire no event.
     */
    protected void tableRowsInserted(int firstRow, int lastRow) {
        // apply filters
        updateIndexes();

        for (int i = firstRow; i <= lastRow; i++) {
            int r = getRowAt(i);
            if (r != -1) { // the new row is not filtered
                int newRow = getRowAt(i);
                fireTableRowsInserted(newRow, newRow);
            }
        }
    }

    protected void tableRowsDeleted(int firstRow, int lastRow) {
        // Visible positions are collected before updateIndexes because getRowAt still reflects the
        // old mapping here; afterwards the deleted rows can no longer be looked up.
        Vector deletedRows = new Vector();
        // Walks from the last row down so the collected rows come out in descending order.
        for (int i = lastRow; i >= firstRow; i--) {
            int r = getRowAt(i);
            if (r != -1) {
                deletedRows.add(new Integer(r));
            }
        }
        // update the indexes only after the deleted rows have been collected
        updateIndexes();

        for (int i = 0, deletedRowsSize = deletedRows.size(); i < deletedRowsSize; i++) {
            int row = ((Integer) deletedRows.get(i)).intValue();
            fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Compares the row's old visibility with a fresh filter test, so an update can show, hide or
     * just refresh a row without rebuilding the whole mapping.
     */
    protected void tableRowsUpdated(int firstRow, int lastRow) {
        for (int i = firstRow; i <= lastRow; i++) {
            boolean oldFiltered = getRowAt(i) == -1;
            boolean newFiltered = shouldBeFiltered(i);

            int r = getRowAt(i);
            if (!(oldFiltered && newFiltered)) {
                if (oldFiltered && !newFiltered) {
                    // The row was hidden and now passes, so it is added to the mapping at its
                    // sorted place.
                    int newRow = insertIndex(i);
                    fireTableRowsInserted(newRow, newRow);
                }
                else if (oldFiltered) {
                    fireTableRowsUpdated(r, r);
                }
                else if (newFiltered) {
                    // The row was shown and now fails, so it leaves the mapping; r is its position
                    // from before the removal.
                    removeIndex(i);
                    fireTableRowsDeleted(r, r);
                }
                else         // both old and new are not filtered
                {
                    fireTableRowsUpdated(r, r);
                }
            }
        }
    }

    /**
     * Same visibility handling as tableRowsUpdated, but a row that stays shown gets a single cell
     * event for the column.
     */
    protected void tableCellsUpdated(int column, int firstRow, int lastRow) {
        for (int i = firstRow; i <= lastRow; i++) {
            boolean oldFiltered = getRowAt(i) == -1;
            boolean newFiltered = shouldBeFiltered(i);

            int r = getRowAt(i);
            if (!(oldFiltered && newFiltered)) {
                if (oldFiltered && !newFiltered) {
                    int newRow = insertIndex(i);
                    fireTableRowsInserted(newRow, newRow);
                }
                else if (oldFiltered) {
                    fireTableCellUpdated(r, column);
                }
                else if (newFiltered) {
                    removeIndex(i);
                    fireTableRowsDeleted(r, r);
                }
                else         // both old and new are not filtered
                {
                    fireTableCellUpdated(r, column);
                }
            }
        }
    }

    /**
     * Re-applies the filters and notifies the listeners that the table data has changed.
     */
    public void refresh() {
        updateIndexes();
        fireTableDataChanged();
    }

    /**
     * Gathers the filter lists and applies the full test to one row; used when a single row
     * changes.
     */
    protected boolean shouldBeFiltered(int rowAtBasicTableModel) {
        List all = getFilterList(ALL_COLUMNS);
        List any = getFilterList(ANY_COLUMNS);
        // One slot per column of the underlying model; a slot is null when that column has no
        // filters.
        List[] lists = new List[_model.getColumnCount()];
        for (int i = 0; i < _model.getColumnCount(); i++) {
            lists[i] = getFilterList(i);
        }

        return shouldBeFiltered(rowAtBasicTableModel, all, any, lists);
    }

    /**
     * Updates the map to filter out rows based on their column values.
     */
    private void updateIndexes() {
        // apply filters
        List newIndexes = new ArrayList();
        {
            // Builds the visible rows in ascending model order; an empty model gives an empty
            // mapping.
            if (isFiltersApplied()) {
                List all = getFilterList(ALL_COLUMNS);
                List any = getFilterList(ANY_COLUMNS);
                List[] lists = new List[_model.getColumnCount()];
                for (int i = 0; i < _model.getColumnCount(); i++) {
                    lists[i] = getFilterList(i);
                }
                for (int row = 0, rowCount = _model.getRowCount(); row < rowCount; row++) {
                    boolean toBeFiltered = shouldBeFiltered(row, all, any, lists);
                    if (!toBeFiltered) {
                        newIndexes.add(new Integer(row));
                    }
                }
            }
            else {
                int rowCount = _model.getRowCount();
                for (int row = 0; row < rowCount; row++) {
                    newIndexes.add(new Integer(row));
                }
            }
        }

        int[] indexes = new int[newIndexes.size()];

        for (int i = 0; i < newIndexes.size(); i++) {
            indexes[i] = ((Integer) newIndexes.get(i)).intValue();
        }

        // The mapping is replaced as a whole; callers fire the table event afterwards.
        setIndexes(indexes);
    }

    /**
     * This method allows you to state if a column is visible or not. By default
     * all columns are visible. If this method returns false, the filters of that
     * column are ignored.
     *
     * @param column the column index in the underlying table model
     * @return false if the column is not visible.
     */
    protected boolean isColumnVisible(int column) {
        return true;
    }

    /**
     * Decides whether one row of the underlying model is hidden. Per visible column, in AND mode
     * any enabled filter that filters the value hides the row; in OR mode the row is hidden only
     * if every enabled filter filters it, and a column with no enabled filters hides nothing. A
     * hidden result from an earlier column is never undone by a later one.
     */
    protected boolean shouldBeFiltered(int row, List all, List any, List[] lists) {
        boolean[] visible = new boolean[_model.getColumnCount()];
        for (int i = 0; i < visible.length; i++) {
            visible[i] = isColumnVisible(i);
        }
        boolean filtered = false;

        // remove filtered rows
        if (isFiltersApplied()) {
            for (int column = 0; column < _model.getColumnCount(); column++) {
                if (visible[column]) {
                    List filters = lists[column];
                    if (filters != null) {
                        Object value = _model.getValueAt(row, column);
                        // Keeps the result of earlier columns so this column's own test, which
                        // resets filtered, cannot clear it.
                        boolean backupFiltered = filtered;

                        if (isAndMode()) {
                            filtered = false;
                            all_filters:
                            for (int i = 0; i < filters.size(); i++) {
                                Filter filter = (Filter) filters.get(i);
                                if (filter.isEnabled()) {
                                    // The column and row are set before each test so a TableFilter
                                    // can judge the value in its table context.
                                    if (filter instanceof TableFilter) {
                                        ((TableFilter) filter).setColumnIndex(column);
                                        ((TableFilter) filter).setRowIndex(row);
                                    }
                                    if (filter.isValueFiltered(value)) {
                                        filtered = true;
                                        break all_filters;
                                    }
                                }
                            }
                        }
                        else {
                            filtered = true;
                            int count = 0;
                            for (int i = 0; i < filters.size(); i++) {
                                Filter filter = (Filter) filters.get(i);
                                if (filter.isEnabled()) {
                                    count++;
                                    if (filter instanceof TableFilter) {
                                        ((TableFilter) filter).setColumnIndex(column);
                                        ((TableFilter) filter).setRowIndex(row);
                                    }


                                    if (!filter.isValueFiltered(value)) {
                                        filtered = false;
                                        break;
                                    }
                                }
                            }
                            // Without this, a column whose filters are all disabled would hide
                            // every row in OR mode.
                            if (count == 0)
                        {
                            filtered = false;
                        }
                        }

                        filtered = filtered || backupFiltered;
                    }
                    // the filters for all columns are checked against this column's value
                    if (!filtered && all != null) {
                        Object value = _model.getValueAt(row, column);
                        if (isAndMode()) {
                            for (int i = 0; i < all.size(); i++) {
                                Filter filter = (Filter) all.get(i);
                                if (filter.isEnabled()) {
                                    if (filter instanceof TableFilter) {
                                        ((TableFilter) filter).setColumnIndex(column);
                                        ((TableFilter) filter).setRowIndex(row);
                                    }
                                    if (filter.isValueFiltered(value)) {
                                        filtered = true;
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            boolean passed = false;
                            int enabledCount = 0;
                            for (int i = 0; i < all.size(); i++) {
                                Filter filter = (Filter) all.get(i);
                                if (filter.isEnabled()) {
                                    enabledCount++;
                                    if (filter instanceof TableFilter) {
                                        ((TableFilter) filter).setColumnIndex(column);
                                        ((TableFilter) filter).setRowIndex(row);
                                    }
                                    if (!filter.isValueFiltered(value)) {
                                        passed = true;
                                        break;
                                    }
                                }
                            }
                            // An ALL_COLUMNS list without enabled filters must not hide rows in OR
                            // mode, so the failure is applied only when an enabled filter was tested.
                            if (enabledCount > 0 && !passed) {
                                filtered = true;
                            }
                        }
                    }
                }
            }
            // remove filtered rows
            if (!filtered && any != null) {
                for (int i = 0; i < any.size(); i++) {
                    Filter filter = (Filter) any.get(i);
                    // A disabled filter never hides a row.
                    if (!filter.isEnabled()) {
                        continue;
                    }
                    boolean anyPassed = false;
                    for (int j = 0; j < _model.getColumnCount(); j++) {
                        if (visible[j]) {
                            Object value = _model.getValueAt(row, j);
                            if (filter instanceof TableFilter) {
                                ((TableFilter) filter).setColumnIndex(j);
                                ((TableFilter) filter).setRowIndex(row);
                            }
                            if (!filter.isValueFiltered(value))
                            {
                                anyPassed = true;
                                break;
                            }
                        }
                    }
                    if (!anyPassed)
                {
                    filtered = true;
                }
                }
            }
        }
        return filtered;
    }

    /**
     * Adds a filter to this model.
     *
     * @param column the column index. If the filter is in effect for all columns, you can
     *               use ALL_COLUMNS as the column index.
     * @param filter the filter to be added.
     */
    public void addFilter(int column, Filter filter) {
        // Adding a filter does not re-filter the rows; call refresh afterwards.
        _filters.add(new Integer(column), filter);
    }

    /**
     * Add a filter for the column. The column index will be ANY_COLUMNS. ANY_COLUMNS is
     * a special constant number which stands for any column.
     *
     * @param filter the filter to be added.
     */
    public void addFilter(Filter filter) {
        _filters.add(new Integer(ANY_COLUMNS), filter);
    }

    /**
     * Removes a filter from this model.
     *
     * @param column the column index. If the filter is in effect for all columns, you can
     *               use ALL_COLUMNS as the column index.
     * @param filter the filter to be removed.
     */
    public void removeFilter(int column, Filter filter) {
        _filters.remove(new Integer(column), filter);
    }

    /**
     * Remove a filter for the column. The column index will be ANY_COLUMNS. ANY_COLUMNS is
     * a special constant number which stands for any column.
     *
     * @param filter the filter to be removed.
     */
    public void removeFilter(Filter filter) {
        _filters.remove(new Integer(ANY_COLUMNS), filter);
    }

    /**
     * Removes all filters associated with the column.
     *
     * @param column the column index
     */
    public void removeAllFilters(int column) {
        // Drops every filter stored under that column index, including ALL_COLUMNS or ANY_COLUMNS
        // when passed.
        _filters.remove(new Integer(column));
    }

    /**
     * Removes all filters associated with ANY_COLUMNS.
     */
    public void removeAllFilters() {
        removeAllFilters(ANY_COLUMNS);
    }

    /**
     * Clear all filters including all_columns filters, column filters and
     * any_columns filters.
     */
    public void clearFilters() {
        _filters.clear();
    }

    /**
     * Gets all filters associated with the column. Here is the example to loop
     * through all filters for the demo_column. <code><pre>for (int i = 0; i
     * < getFilters(demo_column).length; i++) { // do something here }</pre></code>
     *
     * @param column the column index
     * @return all filters associated with the column. It will never return
     *         null.
     */
    public com.jidesoft.grid.Filter[] getFilters(int column) {
        // The map gives null for a column without filters; that is turned into an empty array
        // here.
        List list = getFilterList(column);
        if (list == null) {
            return new Filter[0];
        }
        else {
            return (Filter[]) list.toArray(new Filter[list.size()]);
        }
    }

    /**
     * Returns null when the column has no filters; shouldBeFiltered relies on that to skip the
     * column.
     */
    private List getFilterList(int column) {
        return _filters.getValues(new Integer(column));
    }

    /**
     * Sets the filters property.
     *
     * @param filtersApplied the value of filters
     */
    public void setFiltersApplied(boolean filtersApplied) {
        // The flag is stored before updateIndexes so the rebuild uses the new setting.
        _filtersApplied = filtersApplied;
        // apply filters
        updateIndexes();
        fireTableDataChanged();
    }

    /**
     * Indicates if the filters should be applied or not. Default is false. If
     * it is true, then all filters of this model will be applied when showing
     * the rows.
     */
    public boolean isFiltersApplied() {
        return _filtersApplied;
    }

    /**
     * Gets the popup filtering menu of the column.
     *
     * @param column the column index
     * @return the popup menu items. The popup menu of each column contains
     *         (All) and all filters associated with the column.
     */
    public JMenuItem[] getPopupMenuItems(final int column) {
        List items = new ArrayList();

        Filter[] filters = getFilters(column);
        if (filters.length > 0) {
            // The "(All)" item disables every filter of the column, which shows all rows for it;
            // it is checked only when no filter is enabled.
            JCheckBoxMenuItem jcbmi = new JCheckBoxMenuItem();
            jcbmi.setAction(new AbstractAction("(All)") {
                public void actionPerformed(ActionEvent e) {
                    Filter[] filters = getFilters(column);
                    for (int i = 0; i < filters.length; i++) {
                        filters[i].setEnabled(false);
                    }
                    refresh();
                }
            });
            items.add(jcbmi);

            boolean anyFilterSelected = false;
            for (int i = 0; i < filters.length; i++) {
                final Filter filter = filters[i];

                final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
                // Toggles one filter and re-filters straight away; the check mark follows the
                // filter's new state.
                menuItem.setAction(new AbstractAction(filter.getName()) {
                    public void actionPerformed(ActionEvent e) {
                        // The filter is looked up when the item is built, so later filter changes
                        // need a new menu.
                        filter.setEnabled(!filter.isEnabled());
                        menuItem.setSelected(filter.isEnabled());
                        refresh();   // apply the filter
                    }
                });
                if (!anyFilterSelected) {
                    anyFilterSelected = filter.isEnabled();
                }
                menuItem.setSelected(filter.isEnabled());
                items.add(menuItem);
            }
            jcbmi.setSelected(!anyFilterSelected);
        }
        return (JMenuItem[]) items.toArray(new JMenuItem[items.size()]);
    }

    private boolean andMode = true;

    public boolean isAndMode() {
        return andMode;
    }

    /**
     * Changing the mode does not re-filter; call refresh afterwards.
     */
    public void setAndMode(boolean andMode) {
        this.andMode = andMode;
    }

    /**
     * Inserts a model row into the ascending mapping and returns its visible position. For
     * example, with indexes {1, 4, 7} inserting 5 gives {1, 4, 5, 7} and returns 2; a row beyond
     * every index is added at the end.
     */
    private int insertIndex(int toInsert) {
        // find the first position whose index is greater than the one to insert
        int toInsertAt = -1;
        for (int i = 0; i < _indexes.length; i++) {
            if (toInsert < _indexes[i]) {
                toInsertAt = i;
                break;
            }
        }
        // No larger index was found, so the row goes after all current ones, or at 0 when the
        // mapping is empty.
        if (toInsertAt == -1) {
            toInsertAt = _indexes.length;
        }

        // insert row index
        int[] oldindexes = _indexes.clone();

        _indexes = new int[oldindexes.length + 1];
        System.arraycopy(oldindexes, 0, _indexes, 0, toInsertAt);
        _indexes[toInsertAt] = toInsert;
        // Copies the tail shifted right by one, behind the new entry.
        System.arraycopy(oldindexes, toInsertAt, _indexes, toInsertAt + 1, _indexes.length - toInsertAt - 1);
        fireIndexChanged();

        return toInsertAt;
    }


    /**
     * Removes a model row from the mapping; the row must currently be shown, since its visible
     * position is used as the array index.
     */
    private void removeIndex(int row) {
        int rowIndex = getRowAt(row);
        int[] oldindexes = _indexes.clone();

        _indexes = new int[oldindexes.length - 1];
        System.arraycopy(oldindexes, 0, _indexes, 0, rowIndex);
        // Shifts the entries after the removed one left by one, keeping ascending order.
        System.arraycopy(oldindexes, rowIndex + 1, _indexes, rowIndex, _indexes.length - rowIndex);
        fireIndexChanged();
    }

}
