package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.swing.table.DoubleCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.LongCellRenderer;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.ArrayList;

import javax.swing.table.TableCellRenderer;

/**
 * A data model for call graph tree tables. This allows the CallGraphFrame to
 * use the same model for a diagram and the diagram's sub-tree nodes
 */
public class AggregateCallGraphShapeModel extends CallGraphShapeModel {

    /**
     * Maps a table column index to one of the *_COLUMN ids below; it must list columns in the same
     * order as getColumnNamesForDiagram.
     */
    private final int[] columnmap;

    private static final int CALL_COLUMN = 0;

    private static final int AVG_LATENCY_COLUMN = 1;

    private static final int NUM_CALLS_COLUMN = 2;

    private static final int CPU_LATENCY_COLUMN = 3;

    private static final int CPU_AVERAGE_COLUMN = 4;

    private static final String CALL_COLUMN_NAME;

    private static final String AVERAGE_COLUMN_NAME;

    private static final String TOTAL_COLUMN_NAME;

    private static final String COUNT_COLUMN_NAME;

    private static final String CPU_TOTAL_TIME_COLUMN_NAME;

    private static final String CPU_AVERAGE_TIME_COLUMN_NAME;

    // localized strings for the column headings
    static {
        // Headings are resolved once, when the class loads, so a later locale change does not
        // alter them.
        IResourceManager resources = ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));
        Formatting formatting = new Formatting(new PropertiesUtil(), resources);

        CALL_COLUMN_NAME = resources.getString("call.title.short");
        AVERAGE_COLUMN_NAME = formatting.getMetricLabel(MethodData.getMetric(Metric.Type.AVERAGE));
        TOTAL_COLUMN_NAME = formatting.getMetricLabel(MethodData.getMetric(Metric.Type.TOTAL));
        COUNT_COLUMN_NAME = formatting.getMetricLabel(MethodData.getMetric(Metric.Type.COUNT));
        CPU_TOTAL_TIME_COLUMN_NAME = resources.getString("cpu_total_time.title.short");
        CPU_AVERAGE_TIME_COLUMN_NAME = resources.getString("cpu_avg_time.title.short");
    }

    /**
     * Create an agregate call graph model for a trace, tier or group
     * @param root the diagram for the data graph
     * @param isInstanceTree whether this tree table is being used for an instance
     * tree (true) or for a trace, cluster, or group tree (false)
     */
    public AggregateCallGraphShapeModel(IDiagram root, boolean isInstanceTree) {
        super(root, getColumnNamesForDiagram(root, isInstanceTree), getColumnTypesForDiagram(root, isInstanceTree));

        // create a mapping from the column number used in the table model to the order
        // in which this column appears in the view
        if (root.hasCpuData()) {
            // Instance trees show no count or CPU average column; slot 1 holds the total time
            // under AVG_LATENCY_COLUMN.
            if (isInstanceTree) // Total, CPU Time (avg not shown)
            {
                columnmap = new int[] { CALL_COLUMN, AVG_LATENCY_COLUMN, CPU_LATENCY_COLUMN };
            } else // Avg, # Calls, CPU Total, CPU Avg
            {
                columnmap = new int[] { CALL_COLUMN, AVG_LATENCY_COLUMN, NUM_CALLS_COLUMN, CPU_LATENCY_COLUMN, CPU_AVERAGE_COLUMN };
            }
        } else {
            if (isInstanceTree) // Total (no cpu data)
            {
                columnmap = new int[] { CALL_COLUMN, AVG_LATENCY_COLUMN };
            } else // Avg, # Calls
            {
                columnmap = new int[] { CALL_COLUMN, AVG_LATENCY_COLUMN, NUM_CALLS_COLUMN };
            }
        }
    }

    /**
     * Get the cell renderer for the data in a given column of the table. Because
     * swing doesn't automatically associate {@link Double} values with a number
     * renderer, we have to do this ourselves. For everything else, we just return
     * null, letting the JTreeTable code use defaults.
     * @return
     */
    public TableCellRenderer getCellRenderer(int column) {
        TableCellRenderer renderer = null;

        // An index past the end of columnmap throws ArrayIndexOutOfBoundsException rather than
        // giving a default.
        switch (this.columnmap[column]) {
        case AVG_LATENCY_COLUMN:
        case CPU_LATENCY_COLUMN:
        case CPU_AVERAGE_COLUMN:
            renderer = new DoubleCellRenderer();
            break;
        case CALL_COLUMN:
            renderer = null;
            break;
        case NUM_CALLS_COLUMN:
            renderer = new LongCellRenderer();
            break;
        // Null lets the tree table use its default renderer for the class.
        default:
            renderer = null;
        }

        return renderer;
    }

    /**
     * Get the value to display for a given column in a given row.
     * @param node the node for the row of interest
     * @param column the column of the cell of interest
     * @return the object to show in the table cell for the given (node, column)
     * pair
     */

    public Object getValueAt(Object node, int column) {
        Object value = null;
        ICalledObjectShape call;
        if ((node instanceof ICalledObjectShape)) {
            double cpuTime;

            call = (ICalledObjectShape) node;

            switch (this.columnmap[column]) {
            case CALL_COLUMN:
                value = node;
                break;
            case AVG_LATENCY_COLUMN:
                // Integer division by a zero count would throw, and double division gives NaN or
                // Infinity; no count check is done here, unlike the CPU average.
                value = new Double(call.getTotalTime() / call.getCount());
                break;
            case NUM_CALLS_COLUMN:
                value = new Long(call.getCount());
                break;
            case CPU_LATENCY_COLUMN:
                cpuTime = call.getCpuTime();
                // A negative CPU time marks missing data, so the cell stays blank.
                if (cpuTime >= 0) // valid
                {
                    value = new Double(call.getCpuTime());
                } else // invalid; create a blank entry for the given node in that column
                {
                    value = null;
                }
                break;
            case CPU_AVERAGE_COLUMN:
                cpuTime = call.getCpuTime();
                // Both checks keep the average finite: a count of 0 or negative CPU time leaves
                // the cell blank.
                if (call.getCount() > 0 && cpuTime >= 0) // valid
                {
                    value = new Double(cpuTime / call.getCount());
                } else // invalid; create a blank entry for the given node in that column
                {
                    value = null;
                }
                break;
            default:
                value = null;
            }
        }
        return value;
    }

    /**
     * Get the list of column names for the given diagram
     * @param diagram the diagram that serves as a model
     * @param isInstanceTree whether or not this diagram is the root of a sub-tree
     * representing a specific instance of a method call
     * @return the set of column names for the table which uses this as a model
     */
    private static String[] getColumnNamesForDiagram(IDiagram diagram, boolean isInstanceTree) {

        ArrayList nameList = new ArrayList();

        // column names are: "Call", "Total latency" (instance diagram) or "Avg. latency",
        // "# Calls" (if not an instance diagram)
        nameList.add(CALL_COLUMN_NAME);

        // Instance trees label slot 1 as total time, others as average time.
        nameList.add(isInstanceTree ? TOTAL_COLUMN_NAME : AVERAGE_COLUMN_NAME);

        if (!isInstanceTree) {
            nameList.add(COUNT_COLUMN_NAME);
        }

        if (diagram.hasCpuData()) {
            // Add CPU Time column names: "Total Call CPU Time (sec)", "Avg. Call CPU Time"
            // (if not an instance diagram)
            nameList.add(CPU_TOTAL_TIME_COLUMN_NAME);
            if (!isInstanceTree) {
                nameList.add(CPU_AVERAGE_TIME_COLUMN_NAME);
            }
        }

        // Names are added in the same order as columnmap in the constructor, or headings and
        // values drift apart.
        return (String[]) nameList.toArray(new String[0]);
    }

    /**
     * Get the set of column types, corresponding to the columns given by the method
     * <code>getColumNamesForDiagram</code>
     * @param diagram the diagram that is used as a model
     * @param isInstanceTree whether or not this diagram is the root of a sub-tree
     * representing a specific instance of a method call
     * @return a list of column types
     */

    private static Class[] getColumnTypesForDiagram(IDiagram diagram, boolean isInstanceTree) {
        ArrayList typeList = new ArrayList();

        // column types are: "Call" (treetable model), latency, "# Calls" (if
        // not an instance diagram)
        typeList.add(ClassLiteral.getClass("com/melsaro/diagnostics/client/gui/swing/treetable/TreeTableModel"));
        typeList.add(Double.class);
        if (!isInstanceTree) {
            // This is the count column, declared as Double even though getValueAt returns Long.
            typeList.add(Double.class);
        }

        if (diagram.hasCpuData()) {
            // Add CPU Time column types: "Total Call CPU Time (sec)", "Avg. Call CPU Time"
            // (if not an instance diagram)
            typeList.add(Double.class);
            if (!isInstanceTree) {
                typeList.add(Double.class);
            }
        }

        // Must match getColumnNamesForDiagram in length and order, since both arrays are indexed
        // by the same column number.
        return (Class[]) typeList.toArray(new Class[0]);
    }
}
