/*
 * Backs the all-methods table by turning each data update into a list of method records and
 * showing either all of them or only remote-method records, optionally narrowed to one type. A
 * data listener registered through addListener flattens the incoming RootList, keeps records that
 * have a nonzero count and MethodData data, stores the RootList, and hands the records over as the
 * unfiltered backing list. The public applyTypeFilter stores the filter settings in two fields,
 * and they are applied again on every data update, so a setting chosen before any data arrives
 * takes effect once it does. Columns 5 to 7 are computed here and the rest come from the
 * superclass.
 */
package com.melsaro.diagnostics.client.feature.methods;

import com.melsaro.diagnostics.client.component.helpers.AggregateEventTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.ILayeredData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class AllMethodsTableModel extends AggregateEventTableModel {

    private static final String KEY_PREFIX = "profiler.all_methods_table";

    /**
     * The single listener registered by addListener, kept so that a later call can remove it from
     * the data source before registering a new one.
     */
    private DataListener dataListener;  //retain pointer for removal
    /**
     * Unfiltered copy of the last flattened record list; it is null until the first data update,
     * and until then applyTypeFilter does nothing.
     */
    private ArrayList<com.melsaro.diagnostics.common.data.graph.IRecord> backingList;
    /**
     * When false, typeFilter is ignored and every backing record is shown; when true, a null
     * typeFilter shows every RemoteMethodData record.
     */
    private boolean outboundOnlyFilter = false;
    private String typeFilter = null;
    /**
     * The RootList the current rows came from; the panel passes it, together with a double-clicked
     * row, to open that row's profile.
     */
    private RootList rootList;

    //
    // CONSTRUCTOR
    //

    public AllMethodsTableModel(IResourceManager resources) {
        // Each inner pair is a column header and its metric, and the pair's position is its column
        // index: name 0, times 1 and 2, count 3, exceptions 4, CPU 5 and 6, layer 7. These indices
        // match the constants at the end of the class. The name and layer columns carry no metric,
        // and the layer header text is padded with spaces on both sides.
        super(
                new Object[][]{
                        {resources.getString(KEY_PREFIX + ".name_column"), null},
                        {resources.getString(KEY_PREFIX + ".total_time_column"), com.melsaro.diagnostics.common.data.graph.Metric.getMetric(com.melsaro.diagnostics.common.data.graph.Metric.Type.TOTAL, "latency")},
                        {resources.getString(KEY_PREFIX + ".avg_time_column"), com.melsaro.diagnostics.common.data.graph.Metric.getMetric(com.melsaro.diagnostics.common.data.graph.Metric.Type.AVERAGE, "latency")},
                        {resources.getString(KEY_PREFIX + ".count_column"), com.melsaro.diagnostics.common.data.graph.Metric.getMetric(com.melsaro.diagnostics.common.data.graph.Metric.Type.COUNT, "latency")},
                        {resources.getString(KEY_PREFIX + ".exceptions_column"), com.melsaro.diagnostics.common.data.graph.Metric.getMetric(com.melsaro.diagnostics.common.data.graph.Metric.Type.EXCEPTION_COUNT, "latency")},
                        {resources.getString(KEY_PREFIX + ".total_cpu_column"), com.melsaro.diagnostics.common.data.graph.Metric.getMetric(com.melsaro.diagnostics.common.data.graph.Metric.Type.EXCLUSIVE_TOTAL_CPU, "latency")},
                        {resources.getString(KEY_PREFIX + ".avg_cpu_column"), com.melsaro.diagnostics.common.data.graph.Metric.getMetric(com.melsaro.diagnostics.common.data.graph.Metric.Type.EXCLUSIVE_AVERAGE_CPU, "latency")},
                        {
                                "         "
                                        + resources.getString(KEY_PREFIX + ".layer_column") + "         ",
                                null},
                }
        );

    }

    //
    // TABLE MODEL
    //

    protected Class<?> getColumnClass(int col, com.melsaro.diagnostics.common.data.graph.Metric metric) {
        // Only the three columns computed by this class are overridden here; every other column
        // takes its class from the superclass.
        switch (col) {
            case TOTAL_EXCLUSIVE_CPU_COLUMN:
            case AVERAGE_EXCLUSIVE_CPU_COLUMN:
                return com.rc.retroweaver.runtime.ClassLiteral.getClass("java/lang/Double");
            case LAYER_COLUMN:
                return com.rc.retroweaver.runtime.ClassLiteral.getClass("java/lang/String");
            default:
                return super.getColumnClass(col, metric);
        }
    }

    /**
     * Both CPU columns share one rendering type, and the layer column renders as a plain label.
     */
    protected TableRendering.ColumnType getColumnType(int col, com.melsaro.diagnostics.common.data.graph.Metric metric) {
        switch (col) {
            case TOTAL_EXCLUSIVE_CPU_COLUMN:
            case AVERAGE_EXCLUSIVE_CPU_COLUMN:
                return TableRendering.ColumnType.US_AVG_LATENCY;
            case LAYER_COLUMN:
                return TableRendering.ColumnType.LABEL;
            default:
                return super.getColumnType(col, metric);
        }
    }

    protected Object getValueAt(int col, com.melsaro.diagnostics.common.data.graph.IRecord record, com.melsaro.diagnostics.common.data.graph.Metric metric) {
        switch (col) {
            case TOTAL_EXCLUSIVE_CPU_COLUMN: {
                // Only records that carry CPU time are read; any other record shows an empty cell.
                if (record instanceof com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord) {
                    final com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord timeRecord = (com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord)record;
                    // The raw exclusive CPU time is divided by 1000.0, so 2500 shows as 2.5; a
                    // negative result falls through to null and leaves the cell empty.
                    final double cpuTime = timeRecord.getExclusiveCpuTime() / 1000.0;
                    if( cpuTime >= 0.0 )
                        return new Double( cpuTime );
                }

                return null;
            }
            case AVERAGE_EXCLUSIVE_CPU_COLUMN: {
                if (record instanceof com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord) {
                    final com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord timeRecord = (com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord)record;
                    // The per-call average follows the same rule: 750 shows as 0.75, and a
                    // negative value gives an empty cell.
                    final double cpuTime = timeRecord.getAverageExclusiveCpuTime() / 1000.0;
                    if( cpuTime >= 0.0 )
                        return new Double( cpuTime );
                }

                return null;
            }
            case LAYER_COLUMN: {
                // A record whose data carries no layer shows an empty string rather than null.
                final com.melsaro.diagnostics.common.io.INodeData data = record.getData();
                if (data instanceof ILayeredData) {
                    return ((ILayeredData) data).getLayerData().getName();
                }
                return "";
            }
            default:
                return super.getValueAt(col, record, metric);
        }
    }

    // applies the filters to the complete list.  this should be called whenever the
    // backinglist is changed.  we do it this way, so that (sort of) we don't
    // have to re-compute the filters each time a new row is drawn.
    public void applyTypeFilter(boolean showOutboundOnly, String type) {
        outboundOnlyFilter = showOutboundOnly;
        typeFilter = type;
        applyTypeFilter();
    }

    /**
     * Copies the collection, so later filter changes work on this snapshot rather than on the
     * caller's collection.
     */
    private void setFilterableRecordList(Collection collection) {
        backingList = new ArrayList<>(collection);
        applyTypeFilter();
    }

    private void applyTypeFilter() {
        // No data has arrived yet; the stored settings are applied once setFilterableRecordList
        // runs.
        if (null == backingList)
            return;

        // There are three cases. With outbound filtering off, the whole backing list is shown.
        // With it on and no type, every RemoteMethodData record is kept. With it on and a type
        // set, the record's type must also match.
        if (false == outboundOnlyFilter) {
            setRecordList(backingList);
        } else if (null == typeFilter) {
            // no type specified, show all outbound types
            ArrayList<com.melsaro.diagnostics.common.data.graph.IRecord> records = new ArrayList<>();
            for (com.melsaro.diagnostics.common.data.graph.IRecord record : backingList) {
                if (record.getData() instanceof RemoteMethodData) {
                    records.add(record);
                }
            }
            setRecordList(records);
        } else {
            // show only the records that match the type
            ArrayList<com.melsaro.diagnostics.common.data.graph.IRecord> records = new ArrayList<>();
            for (com.melsaro.diagnostics.common.data.graph.IRecord record : backingList) {
                if (record.getData() instanceof RemoteMethodData) {
                    String type = ((RemoteMethodData) record.getData()).getType();
                    // The match ignores case, so a record of type "RMI" passes the filter "rmi"; a
                    // record with a null type never matches a filter that is set.
                    if (null != type && type.equalsIgnoreCase(typeFilter))
                        records.add(record);
                }
            }

            setRecordList(records);
        }
    }

    //
    // DATALISTENER MANAGEMENT
    //

    protected void addListener(DataSource control) {
        // Any earlier listener is removed from the given control and forgotten before the new one
        // is created, so repeated calls on the same control do not leave two registered.
        if (dataListener != null) {
            control.removeListener(dataListener);
            dataListener = null;
        }            
        
        dataListener = new DataListener.Adapter() {
            public void dataModelChanged(RootList probeData) {

                //flatten out the probe data into a list of records
                ArrayList<com.melsaro.diagnostics.common.data.graph.IAggregateRecord> al = new ArrayList<>();
                Collection list = probeData.getFlatRecordList();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    // Each flat record is cast to IAggregateRecord; records with a zero count, and
                    // records whose data is not MethodData, are dropped.
                    com.melsaro.diagnostics.common.data.graph.IAggregateRecord ar = (com.melsaro.diagnostics.common.data.graph.IAggregateRecord)it.next();
                    if (ar.getCount() != 0) {
                        if (ar.getData() instanceof MethodData) {
                            al.add(ar);
                        }
                    }
                }

                // The RootList is stored before the rows are replaced, so getRootList matches the
                // records once they are shown.
                AllMethodsTableModel.this.rootList = probeData;
                setFilterableRecordList(al);
            }
        };
        control.addListener(dataListener);
    }
    
    RootList getRootList() {
        return rootList;
    }

    //
    // CONSTANTS
    //

    private static final int TOTAL_EXCLUSIVE_CPU_COLUMN = 5;
	/**
	 * These are indices into the header array passed to the constructor, so reordering that array
	 * means updating these values.
	 */
	private static final int AVERAGE_EXCLUSIVE_CPU_COLUMN = 6;    

    private static final int LAYER_COLUMN = 7;
}
