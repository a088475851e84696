/*
 * Table model in which each row is one Summary and the columns come from a DiagnosticsColumn list.
 * setSummaries and refilterTableModel both go through refreshSummaries, which merges a new summary
 * set into the rows and drops rows that are no longer present or that shouldAddToTable rejects. It
 * also keeps the feature state's graph in step: removed rows leave the graph, and under custom
 * top-N, remembered graphed keys are put back. The chart column reads and toggles graph
 * membership, and the color column shows the graph color. An empty result is shown as one
 * NO_DATA_SUMMARY row spanning the table.
 */
package com.melsaro.diagnostics.client.component.control;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.HierarchicalTableModel;
import com.jidesoft.grid.SpanModel;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.helpers.RecordTableModel;
import com.melsaro.diagnostics.client.component.table.DiagnosticsColumn;
import com.melsaro.diagnostics.client.component.table.NodeDataCell;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.data.graph.NoDataAvailableSummary;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.ReflectionHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * TODO: add a way for the caller to specify a preferredOrder for the summaryData. For example, routes
 * should sort by route name.
 */

public class DiagnosticsTableModel extends RecordTableModel implements HierarchicalTableModel, SpanModel {

    /** Summary to indicate the lack of data for this particular feature */
    public static final NoDataAvailableSummary  NO_DATA_SUMMARY =   new NoDataAvailableSummary();
    /**
     * Column ids that discoverCustomColumns matches to find the special columns; the record column
     * is matched by the literal id displayName instead.
     */
    public static final String                  COLOR_COLUMN =      "color";
    public static final String                  CHART_COLUMN =      "chart";
    public static final String                  STATUS_COLUMN =     "status status";
    public static final String                  META_DATA_COLUMN =  "metaData";

    /**
     * Positions of the special columns in columnList, or -1 when no column has that id, so
     * comparisons against a real column index never match.
     */
    private int recordColumnIndex;
    private int chartColumnIndex;
    private int colorColumnIndex;
    private int metaDataColumnIndex;

    /**
     * Snapshot of the graphed series keys taken by updateLocalGraphedSummaries; under custom
     * top-N, refreshSummaries uses it to restore keys that have fallen off the graph.
     */
    private final Set<EntityKey>        graphedSummaryKeys;
    private final DiagnosticsFeatureState   featureState;
    private final SummaryDataHandle     dataHandle;
    private final ColorManager.ColorMap colorMap;
    private List<DiagnosticsColumn>     columnList;
    private final Formatting            formatting;

    /** current set of summaries in the model */
    private Set<Summary> currentSummaries;

    /**
     * getValueAt returns this smallest positive double in place of a NaN metric value.
     */
    public static final double              MAGIC_HIDDEN_DOUBLE_MIN = Double.MIN_VALUE;
    private static final Double             MAGIC_HIDDEN_DOUBLE =   new Double(MAGIC_HIDDEN_DOUBLE_MIN);

    public DiagnosticsTableModel(DiagnosticsFeatureState featureState, SummaryDataHandle dataHandle, Formatting formatting, Object[][] data,
                                 List<DiagnosticsColumn> columns, ColorManager.ColorMap colorMap) {
        super(data);
        this.featureState = featureState;
        this.dataHandle = dataHandle;
        this.colorMap = colorMap;
        this.formatting = formatting;

        // Must be created before updateLocalGraphedSummaries fills it from the feature state.
        graphedSummaryKeys = new HashSet<EntityKey>();
        updateLocalGraphedSummaries();
        discoverCustomColumns(columns);
    }

    public Formatting getFormatting() {
        return formatting;
    }

    /**
     * Records the index of each special column by its id; if ids repeat, the last one wins. For
     * columns [displayName, color, chart], the record index is 0, color 1, chart 2, and meta data
     * stays -1.
     */
    void discoverCustomColumns(List<DiagnosticsColumn> columns) {
        columnList = columns;
        recordColumnIndex = -1;
        chartColumnIndex = -1;
        colorColumnIndex = -1;
        metaDataColumnIndex = -1;
        int index = 0;
        for (DiagnosticsColumn column : columns) {
            String columnId = column.getColumnId();
            if (columnId.equals("displayName")) {
                recordColumnIndex = index;
            } else if (columnId.equals(CHART_COLUMN)) {
                chartColumnIndex = index;
            } else if (columnId.equals(COLOR_COLUMN)) {
                colorColumnIndex = index;
            } else if (columnId.equals(META_DATA_COLUMN)) {
                metaDataColumnIndex = index;
            }
            index++;
        }
    }

    /**
     * The set is kept so refilterTableModel can reapply it later, for example after a filter
     * change.
     */
    public void setSummaries(Set<Summary> newSummaries) {
        currentSummaries = newSummaries;
        refreshSummaries(newSummaries);
    }

    public int getRecordColumnIndex() {
        return recordColumnIndex;
    }

    public int getChartColumnIndex() {
        return chartColumnIndex;
    }

    public int getColorColumnIndex() {
        return colorColumnIndex;
    }

    public int getMetaDataColumnIndex() {
        return metaDataColumnIndex;
    }

    public String getColumnId(int column) {
        return columnList.get(column).getColumnId();
    }

    /**
     * Replaces the snapshot wholesale, so keys taken off the graph since the last call are
     * forgotten.
     */
    public void updateLocalGraphedSummaries() {
        graphedSummaryKeys.clear();
        graphedSummaryKeys.addAll(featureState.getGraphedSeriesIdentifiers());
    }

    @Override
    protected TableRendering.ColumnType getColumnType(int col, Metric metric) {

        // Columns without a metric have fixed types: color, chart, meta data and node data
        if (null == metric) {
            // Special columns are checked by index first. Any other metric-less column is node
            // data only if its DiagnosticsColumn says so; otherwise the superclass decides.
            if (col == colorColumnIndex) {
                return TableRendering.ColumnType.LABEL;
            }

            if (col == chartColumnIndex) {
                return TableRendering.ColumnType.EDITABLE_BOOLEAN;
            }

            if (col == metaDataColumnIndex) {
                return TableRendering.ColumnType.METADATA;
            }

            DiagnosticsColumn column = columnList.get(col);
            if (column.isNodeData()) {
                return TableRendering.ColumnType.INODE_DATA;
            }
        }

        // The superclass rejects columns it cannot type with IllegalArgumentException; the column
        // context is logged and the same exception is rethrown.
        try {
            return super.getColumnType(col, metric);
        } catch (IllegalArgumentException iae) {
            Loggers.USER_INTERFACE.severe("Unable to determine type for column [" + col + "] " + getColumnName(col) + ", id: " + getColumnId(col) + ", metric: " + metric + ", DATA: " + dataHandle);
            throw iae;
        }
    }

    /**
     * Hook for subclasses: a record rejected here is removed by refreshSummaries even when it is
     * in the new set.
     */
    protected boolean shouldAddToTable(Summary summary) {
        return true;
    }

    /**
     * Does nothing before the first setSummaries call, since there is no set yet to reapply.
     */
    public void refilterTableModel() {
        if (currentSummaries != null) {
            refreshSummaries(currentSummaries);
        }
    }

    @Override
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        // One span from cell 0,0 covering one row and every column; it only applies while
        // isCellSpanOn returns true.
        return new CellSpan(0, 0, 1, getColumnCount());
    }

    @Override
    public boolean isCellSpanOn() {
        boolean isOn = false;
        // Spanning is on only when the single row is the no-data placeholder.
        if (1 == getRowCount()) {
            Summary firstRow = (Summary) getValueAt(0, getRecordColumnIndex());
            if (NO_DATA_SUMMARY == firstRow) {
                isOn = true;
            }
        }
        return isOn;
    }

    private void refreshSummaries(Set<Summary> summaries) {

        // first check if we need to filter out the "data not available" row

        if (1 == getRowCount()) {
            Summary firstRow = (Summary) getValueAt(0, getRecordColumnIndex());
            if (NO_DATA_SUMMARY == firstRow) {
                List<Summary> dummy = new ArrayList<Summary>(1);
                dummy.add(firstRow);
                removeRecords((List) dummy);
            }
        }

        // Adds new summaries and updates matching rows, including ones shouldAddToTable will
        // reject; the loop below removes those, since they are never marked found.
        addOrUpdate((Set) summaries);

        Integer graphTopN = featureState.getGraphTopN();

        List<Summary> summariesToBeRemoved = new ArrayList<Summary>();
        List<EntityKey> keysToBeAdded = new ArrayList<EntityKey>();

        // Example: with rows A, B, C and summaries {A, C}, B is not found, so it is removed from
        // the table and from the graph, while A and C stay.
        for (int i = 0; i < getRowCount(); i++) {

            boolean found = false;

            Summary record = (Summary) getValueAt(i, getRecordColumnIndex());
            EntityKey recordKey = record.getUniqueKey();

            if (shouldAddToTable(record)) {
                // check if the element still valid (remains in summaries set)
                for (Summary summary : summaries) {
                    EntityKey summaryKey = summary.getUniqueKey();
                    if (summariesMatch(recordKey, summaryKey)) {
                        found = true;
                        // Under custom top-N, a row whose key is in the snapshot but is now off
                        // the graph is queued for re-adding. With any other top-N setting the
                        // snapshot is cleared, so nothing is restored on later refreshes.
                        if (graphTopN != null && graphTopN.equals(TopNControl.CUSTOM_TOP_N)) {
                            // "Custom Selection" was chosen. So the graph should remain the same.
                            if (graphedSummaryKeys.contains(summaryKey) && !featureState.isOnGraph(summaryKey)) {
                                keysToBeAdded.add(summaryKey);
                            }

                        } else {
                            graphedSummaryKeys.clear();
                        }

                        break;
                    }
                }
            }


            if (!found) {
                summariesToBeRemoved.add(record);
            }
        }

        // Keys are added to the graph in one batch after the loop rather than one at a time inside
        // it.
        if (keysToBeAdded.size() > 0) {
            featureState.addToGraph(keysToBeAdded);
        }

        if (summariesToBeRemoved.size() > 0) {

            // These summaries are not represented by the new summary set so remove them
            removeRecords((List) summariesToBeRemoved);

            // Keys of the removed rows are collected so the same summaries also leave the graph
            // and no removed row stays graphed.
            List<EntityKey> keysToBeRemoved = new ArrayList<EntityKey>();
            for (Summary summary : summariesToBeRemoved) {
                keysToBeRemoved.add(summary.getUniqueKey());
            }

            // take the removed summaries off the graph as well
            featureState.removeFromGraph(keysToBeRemoved);
        }

        // When every row is gone, the placeholder is added so the table shows a single no-data
        // row; the next refresh removes it again.
        if (0 == getRowCount()) {
            // Current range and granularity return no data to be shown
            Set<Summary> dummy = new HashSet<Summary>(1);
            dummy.add(NO_DATA_SUMMARY);
            addOrUpdate((Set) dummy);
        }
    }

    /**
     * Rows are identified by unique key alone, not by their metric values.
     */
    protected boolean recordsMatch(IRecord record1, IRecord record2) {
        Summary summary1 = (Summary) record1;
        Summary summary2 = (Summary) record2;

        return summariesMatch(summary1.getUniqueKey(), summary2.getUniqueKey());
    }

    private boolean summariesMatch(EntityKey key1, EntityKey key2) {
        return key1.equals(key2);
    }

    @Override
    protected Object getValueAt(int col, IRecord record, Metric metric) {
        // The placeholder answers every column: it returns itself in the record column and its
        // name everywhere else.
        if (NO_DATA_SUMMARY == record) {
            if (col == getRecordColumnIndex()) {
                return record;
            } else {
                return NO_DATA_SUMMARY.getName();
            }
        }
        Summary aSummary = (Summary) record;
        EntityKey summaryKey = aSummary.getUniqueKey();

        if (col == colorColumnIndex) {
            // Rows not on the graph get a transparent color; graphed rows get the color the color
            // map holds for their key.
            Color txnColor = ColorsAndBorders.TRANSPARENT;
            if (featureState.isOnGraph(summaryKey)) {
                txnColor = colorMap.getColor(summaryKey);
            }
            return txnColor;
        }

        if (col == chartColumnIndex) {
            // Returns a Boolean, which matches the EDITABLE_BOOLEAN type that getColumnType gives
            // this column.
            return featureState.isOnGraph(summaryKey);
        }

        if (col == metaDataColumnIndex) {
            if (record instanceof Summary) {
                Summary summary = (Summary) record;
                // Metadata flags are read with a null metric and boxed as a Long.
                return new Long(summary.getMetaDataFlagsForMetric(null));
            }
        } else {
            if (null != metric) {
                try {

                    // A NaN value becomes MAGIC_HIDDEN_DOUBLE, while a metric the record rejects
                    // with IllegalArgumentException is returned as NaN.
                    Number ret = record.getValueForMetric(metric);
                    if (Double.isNaN(ret.doubleValue())) {
                        ret = MAGIC_HIDDEN_DOUBLE;
                    }
                    return ret;
                } catch (IllegalArgumentException iae) {
                    return new Double(Double.NaN);
                }
            } else {
                DiagnosticsColumn column = columnList.get(col);
                if (column.isNodeData()) {
                    Class nodeDataClass = column.getNodeDataClass();
                    // Returns a cell for the first element of the key's node-data path whose class
                    // is the column's class or a subclass of it; the path is iterated through a
                    // LinkedList copy.
                    for (INodeData nodeData : new LinkedList<INodeData>(summaryKey.getNodeDataPath())) {
                        if (nodeDataClass.isAssignableFrom(nodeData.getClass())) {
                            return new NodeDataCell(column, nodeData);
                        }
                    }

                    // Finding no match is an error; the message lists the class names along the
                    // path joined by slashes, so a two-element path reads as A/B.
                    StringBuffer pathBuf = new StringBuffer();
                    for (Iterator iter = summaryKey.getNodeDataPath().iterator(); iter.hasNext();) {
                        INodeData nodeData = (INodeData) iter.next();
                        pathBuf.append(ReflectionHelper.getClassName(nodeData.getClass()));
                        if (iter.hasNext()) {
                            pathBuf.append("/");
                        }
                    }

                    throw new IllegalStateException("Unable to locate INodeData object of type " + ReflectionHelper.getClassName(nodeDataClass) + " in summary path " + pathBuf.toString());
                }

            }

        }

        // Reached by metric-less columns that are neither special nor node data.
        return super.getValueAt(col, record, metric);
    }

    public void setValueAt(Object aValue, int row, int col) {
        // Only the chart column is handled here; it toggles whether the summary is on the graph.
        Summary summary = (Summary) getRecord(row);
        // With no record at that row there is nothing to toggle, so the edit is ignored.
        if (null == summary) {
            return;
        }

        // The edited value is not used: each edit flips the row's current graph membership.
        if (col == chartColumnIndex) {
            EntityKey summaryKey = summary.getUniqueKey();
            List summaries = Arrays.asList(summaryKey);
            if (featureState.isOnGraph(summaryKey)) {
                featureState.removeFromGraph(summaries);
            } else {
                featureState.addToGraph(summaries);
            }

            // Refreshes the snapshot and switches to custom top-N, so the next refreshSummaries
            // keeps this manual selection instead of clearing it.
            updateLocalGraphedSummaries();
            featureState.setGraphTopN(TopNControl.CUSTOM_TOP_N);
            fireTableRowsUpdated(row, row);
        } else {
            super.setValueAt(aValue, row, col);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the chart column is editable, which matches the one column setValueAt handles
        // itself.
        return columnList.get(column).getColumnId().equals(CHART_COLUMN);
    }

    protected Class<?> getColumnClass(int col, Metric metric) {
        // The class is read from the value in row 0, so this needs the model to hold at least one
        // row; after a refresh, the placeholder row provides one.
        return getValueAt(0, col).getClass();
    }

    /**
     * Determines whether a row is expandable or not. For a flat table returns always false.
     *
     * @param row the requested row.
     */
    @Override
    public boolean isExpandable(int row) {
        return false;
    }

    /**
     * Determines whether a row is hierarchical or not. A row is hierarchical when it does not have children, but can be expanded to display a child component.
     * In that case <code>getChildValueAt</code> should return a not null value.<br> For a flat table returns always false.
     *
     * @param row the requested row.
     */
    @Override
    public boolean isHierarchical(int row) {
        return false;
    }

    /**
     * Determines whether a row has children in the table or in hierarchical table. For a flat table returns always false.
     *
     * @param row the requested row.
     */
    @Override
    public boolean hasChild(int row) {
        return false;
    }

    /**
     * Get the child value at row for hierarchical table <code>isHierarchical</code>. For a flat table returns always null.
     *
     * @param row the requested row.
     */
    @Override
    public Object getChildValueAt(int row) {
        return null;
    }
}
