/*
 * Backs the root-events table. A data-source listener turns each RootList into method and fragment
 * records with a nonzero count, and a type filter then narrows them before they reach the
 * superclass table. The unfiltered records are kept in a backing list, so changing the filter
 * re-filters without waiting for new data. The order is: listener, then setFilterableRecordList,
 * then applyTypeFilter, then setRecordList. Two columns, CPU and layer, are computed here, and all
 * other columns are handed to the superclass.
 */
package com.melsaro.diagnostics.client.feature.roots;

import com.melsaro.diagnostics.client.component.helpers.AggregateEventTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ILayeredData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class RootEventsTableModel extends AggregateEventTableModel {
    private static final String KEY_PREFIX = "profiler.root_events_table";

    /**
     * Also lets a later addListener call take this listener off the data source before a new one
     * is registered.
     */
    private DataListener dataListener; // Keep a strong reference.
    
    /**
     * Stays null until the first data arrives; applyTypeFilter returns early until then.
     */
    private ArrayList<IRecord> backingList;
    
    /**
     * Null means no filtering, so every record in the backing list is shown.
     */
    private String typeFilter = null;

    /**
     * These indexes must match the row positions in the constructor's column array, where entry 4
     * is CPU and entry 5 is layer.
     */
    private static final int      CPU_COLUMN               = 4;
    private static final int      LAYER_COLUMN             = 5;
    
    public RootEventsTableModel(IResourceManager _resourceManager) {        
        // Each row pairs a header with a Metric. The name and layer columns pass null because
        // their values are computed without a metric. The layer header is padded with spaces on
        // both sides.
        super(new Object[][] {{_resourceManager.getString(KEY_PREFIX + ".name_column"), null},
                              {_resourceManager.getString(KEY_PREFIX + ".total_time_column"),      Metric.getMetric(Metric.Type.TOTAL, "latency")},
                              {_resourceManager.getString(KEY_PREFIX + ".avg_time_column"),        Metric.getMetric(Metric.Type.AVERAGE, "latency")},
                              {_resourceManager.getString(KEY_PREFIX + ".count_column"),           Metric.getMetric(Metric.Type.COUNT, "latency")},
                              {_resourceManager.getString(KEY_PREFIX + ".cpu_column"),             Metric.getMetric(Metric.Type.AVERAGE_CPU, "latency")},
                              {new StringBuffer().append("         ").
                                                  append(_resourceManager.getString(KEY_PREFIX + ".layer_column")).
                                                  append("        ").
                                                  toString(),                                      null}
                              }
                     );
    }

    protected Class<?> getColumnClass(int col, Metric metric) {
        switch (col) {
            // Builds the Double class from its slash-separated name, so the CPU cells are typed to
            // match the Double values produced by getValueAt.
            case CPU_COLUMN: return ClassLiteral.getClass("java/lang/Double");
            case LAYER_COLUMN: return ClassLiteral.getClass("java/lang/String");
            default : return super.getColumnClass(col, metric);
        }
    }

    protected TableRendering.ColumnType getColumnType(int col, Metric metric) {
        switch (col) {
            case CPU_COLUMN: return TableRendering.ColumnType.US_AVG_LATENCY;
            case LAYER_COLUMN: return TableRendering.ColumnType.LABEL;
            default : return super.getColumnType(col, metric);
        }
    }

    protected Object getValueAt(int col, IRecord record, Metric metric) {
        switch (col) {            
            case CPU_COLUMN:
                if (record instanceof IAggregateTimedRecord) {
                    IAggregateTimedRecord timedRecord = (IAggregateTimedRecord) record;                
                    // The average CPU time is divided by 1000.0, so a value of 2500 gives 2.5. A
                    // negative result gives null, which leaves the cell empty, and records that
                    // are not timed also give null.
                    double cpuTime = timedRecord.getAverageCpuTime() / 1000.0;
                    return (cpuTime >= 0) ? new Double(cpuTime) : null;
                } else {
                    return null;
                }
                
            case LAYER_COLUMN: {
                // Only records whose data is ILayeredData have a layer name; any other record
                // gives null.
                INodeData data = record.getData();
                if (data instanceof ILayeredData)
                    return ((ILayeredData) data).getLayerData().getName();
                else 
                    return null;
            }
                                   
            default : return super.getValueAt(col, record, metric);
        }
    }
    
    /**
     * Can be called before any data arrives; the filter is then only stored and is applied when
     * the first record list comes in.
     */
    public void applyTypeFilter(String filter) {
        typeFilter = filter;
        
        applyTypeFilter();
    }
    
    private void setFilterableRecordList(Collection records) {
        // Copies the incoming collection, so every later filter pass works on this snapshot.
        backingList = new ArrayList<IRecord>(records);
        
        applyTypeFilter();
    }
    
    private void applyTypeFilter() {
        if (null == backingList)
            return;
        
        // With no filter, the whole backing list goes straight to the table.
        if (null == typeFilter)
            setRecordList(backingList);
        else {
            ArrayList<IRecord> records = new ArrayList<IRecord>();
            
            for (IRecord nextRecord : backingList) {
                // With a filter set, only FragmentData records can pass, so method records are
                // always dropped.
                if (nextRecord.getData() instanceof FragmentData) {
                    String type = nextRecord.getData().getNodeIdentifier().getValue(131072L);
                    
                    // Records whose identifier gives no value for this key are excluded. The match
                    // ignores case, so "web service" passes the "Web Service" filter.
                    if (null != type && type.equalsIgnoreCase(typeFilter))
                        records.add(nextRecord);
                }
            }
            
            setRecordList(records);
        }
    }

    // Keep only method and fragment root events that have been hit at least once
    protected void addListener(DataSource dataSource) {
        // Takes any earlier listener off the given data source before registering a new one.
        if (dataListener != null) {
            dataSource.removeListener(dataListener);
            dataListener = null;
        }
        dataListener = new DataListener.Adapter() {
            public void dataModelChanged(RootList probeData) {

                ArrayList<IAggregateRecord> al = new ArrayList<IAggregateRecord>();
                for (Iterator it = probeData.getChildIterator(); it.hasNext();) {
                    ITreeNode node = (ITreeNode) it.next();
                    // Each child's record is cast to IAggregateRecord, so getCount can be read.
                    IAggregateRecord record = (IAggregateRecord) node.getRecord();
                    if ((record.getData() instanceof MethodData || 
                         record.getData() instanceof FragmentData)
                            && record.getCount() != 0)
                        al.add(record);
                }

                // Passing the list on runs the current type filter and refreshes the table.
                setFilterableRecordList(al);
            }
        };
        dataSource.addListener(dataListener);
    }
    
}
