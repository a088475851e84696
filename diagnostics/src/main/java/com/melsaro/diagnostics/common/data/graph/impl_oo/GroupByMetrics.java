/*
 * Creates the per-GroupBy counters for trends, trees, active tree records and methods, labels each
 * from a resource lookup, and reports them under the GroupBy's name as metric provider. When a
 * monitor is given, the four counters and an average methods-per-tree ratio built from methodCount
 * and totalTreeCount are registered with it; without one the counters still exist but are not
 * registered. The counters are public fields, and the class itself offers only two decrement
 * methods.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IGroupByMetrics;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RatioMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

public class GroupByMetrics implements IGroupByMetrics, IMetricProvider
{

    /**
     * Resource keys whose looked-up strings become the metric descriptions.
     */
    private static final String TREND_COUNT_DESC = "groupby.trend.count.description";
    private static final String TREE_COUNT_DESC = "groupby.tree.count.description";
    private static final String TREE_RECORD_COUNT_DESC = "groupby.tree.record.count.description";
    private static final String METHOD_COUNT_DESC = "groupby.method.count.description";
    private static final String METHODS_PER_TREE_DESC = "methods.per.tree.description";

    private final String providerName;
    public final LongCounterMetric activeTrendCount;
    public final LongCounterMetric totalTreeCount;
    public final LongCounterMetric activeTreeRecordCount;
    public final LongCounterMetric methodCount;
    
    public GroupByMetrics(GroupBy groupBy, IMonitor monitor)
    {
        // Descriptions come from the resource manager keyed by ResourceManagerKey, with the
        // constants above as lookup names.
        IResourceManager resourceManager = ResourceManager
                .getResourceManager(ResourceManagerKey.class);
        this.providerName = groupBy.getName();
        this.activeTrendCount = new LongCounterMetric("total", "trends", resourceManager
                .getString(TREND_COUNT_DESC));
        this.totalTreeCount = new LongCounterMetric("total", "trees", resourceManager
                .getString(TREE_COUNT_DESC));
        this.activeTreeRecordCount = new LongCounterMetric("active", "tree records", resourceManager
                .getString(TREE_RECORD_COUNT_DESC));
        this.methodCount = new LongCounterMetric("total", "methods", resourceManager
                .getString(METHOD_COUNT_DESC));

        if (null != monitor)
        {
            monitor.addMetric(this, this.activeTrendCount);
            monitor.addMetric(this, this.totalTreeCount);
            monitor.addMetric(this, this.activeTreeRecordCount);
            monitor.addMetric(this, this.methodCount);
            // The ratio is created here and kept only by the monitor, since no field holds it.
            monitor.addMetric(this, new RatioMetric("average", "methods per tree", resourceManager
                    .getString(METHODS_PER_TREE_DESC), this.methodCount, this.totalTreeCount));
        }
    }

    public String getMetricProviderName()
    {
        return this.providerName;
    }

    public void decrementActiveTrendCount()
    {
        // Delegates to the counter; when a monitor was given, it registered this same counter
        // object, so the reported value changes too.
        this.activeTrendCount.decrement();
    }

    public void decrementActiveTreeRecordCount()
    {
        this.activeTreeRecordCount.decrement();
    }
}
