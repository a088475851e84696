/*
 * Adapts the record inspector for aggregate records. After the superclass properties are loaded,
 * it adds the probe's host name. In instance-tree mode it limits the metrics shown to a fixed set,
 * and shows exception and timeout counts as true/false flags. dispose removes the stored listener
 * from the solution state.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.HashSet;
import java.util.Set;

public class AggregateRecordInspector extends RecordInspector {
    /**
     * The only metric types isMetricTypeIncluded accepts in instance-tree mode.
     */
    private static final Set<Metric.Type> instanceTreeMetricTypes;

    static {
        instanceTreeMetricTypes = new HashSet<Metric.Type>();
        instanceTreeMetricTypes.add(Metric.Type.TOTAL);
        instanceTreeMetricTypes.add(Metric.Type.EXCEPTION_COUNT);
        instanceTreeMetricTypes.add(Metric.Type.TIMEOUT_COUNT);
        instanceTreeMetricTypes.add(Metric.Type.EXCLUSIVE_TOTAL);
        instanceTreeMetricTypes.add(Metric.Type.TOTAL_CPU);
        instanceTreeMetricTypes.add(Metric.Type.EXCLUSIVE_TOTAL_CPU);
    }

    private SolutionState solutionState;
    private SolutionState.Listener projectStateListener;
    protected boolean isInstanceTree;

    public AggregateRecordInspector(SolutionState solutionState, IResourceManager resources, boolean isInstanceTree) {
        super(resources);
        this.solutionState = solutionState;
        this.isInstanceTree = isInstanceTree;
    }

    /**
     * The listener is removed only when a solution state was supplied, and the field is cleared
     * afterwards.
     */
    public void dispose() {
        if (null != solutionState) {
            solutionState.removeListener(projectStateListener);
            projectStateListener = null;
        }
    }

    protected void loadProperties() {
        super.loadProperties();
        // The host name is added only for ProbeData, in that data's default category.
        if (recordUnderInspection.getData() instanceof ProbeData) {
            ProbeData probeData = (ProbeData) recordUnderInspection.getData();
            String category = getDefaultCategory(probeData);
            setProperty(getResources().getString("inspector.hostname"), probeData.getHostName(), category);
        }
    }

    protected MethodProperty setProperty(Metric metric, Number number, String category) {
        // In instance-tree mode a count becomes a flag: 3 gives "true" and 0 gives "false". Other
        // types, and every type outside instance-tree mode, go to the superclass.
        if (isInstanceTree) {
            switch (metric.getType()) {
                case EXCEPTION_COUNT:
                    return setProperty(getResources().getString("inspector.instance_exception"), Boolean.toString(number.intValue() > 0), category);
                case TIMEOUT_COUNT:
                    return setProperty(getResources().getString("inspector.instance_timeout"), Boolean.toString(number.intValue() > 0), category);
            }
        }
        return super.setProperty(metric, number, category);
    }

    protected boolean isMetricTypeIncluded(Metric.Type type) {
        // Outside instance-tree mode, every metric type is included.
        return !isInstanceTree || instanceTreeMetricTypes.contains(type);
    }

    protected void build() {
        super.build();
    }
}
