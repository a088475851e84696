/*
 * Keeps correlator-wide totals by folding each probe's counters into compound metrics, and
 * publishes both those totals and each probe's own metrics to a monitor. The constructor builds
 * the aggregates. registerMetrics hands them, plus derived rate and ratio metrics, to the monitor
 * and stores that monitor. addProbe links a new probe's counters into the aggregates and, once a
 * monitor is stored, registers that probe's metrics too. fragmentInAggregation updates a probe's
 * counters when a fragment completes, and those are the counters addProbe linked into the
 * aggregates.
 */
package com.melsaro.diagnostics.ec.correlation;

import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.CompoundMaxMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RatioMetric;
import com.melsaro.diagnostics.common.net.mediator.IIncomingEventStream;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.ProbeNode;

/**
 * Aggregated metrics across all probes.
 */
public class CorrelationMetrics implements IMetricProvider
{
    /**
     * These are resource keys, not display text: each is looked up through resourceManager to get
     * the description passed to a metric.
     */
    public static final String METRIC_DESCRIPTION_EVENT_DROPPED_COUNT = "metric.description.correlator.event.dropped.count";
    public static final String METRIC_DESCRIPTION_TRANSACTION_COUNT = "metric.description.correlator.transaction.count";
    public static final String METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT = "metric.description.correlator.fragment.active.count";
    public static final String METRIC_DESCRIPTION_NODE_ACTIVE_COUNT = "metric.description.correlator.node.active.count";
    public static final String METRIC_DESCRIPTION_NODE_TOTAL_COUNT = "metric.description.correlator.node.total.count";
    public static final String METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT = "metric.description.correlator.fragment.total.count";
    public static final String METRIC_DESCRIPTION_FRAGMENT_DONE_COUNT = "metric.description.correlator.fragment.done.count";
    public static final String METRIC_DESCRIPTION_FRAGMENT_TIME = "metric.description.correlator.fragment.time";
    public static final String METRIC_DESCRIPTION_FRAGMENT_NODE_COUNT = "metric.description.correlator.fragment.node.count";
    public static final String METRIC_DESCRIPTION_BUFFER_COUNT = "metric.description.correlator.buffer.count";
    public static final String METRIC_DESCRIPTION_EVENT_DROPPED_RATE = "metric.description.correlator.event.dropped.rate";
    public static final String METRIC_DESCRIPTION_TRANSACTION_RATE = "metric.description.correlator.transaction.rate";
    public static final String METRIC_DESCRIPTION_BUFFER_RATE = "metric.description.correlator.buffer.rate";
    public static final String METRIC_DESCRIPTION_FRAGMENT_TIME_AVERAGE = "metric.description.correlator.fragment.time.average";
    public static final String METRIC_DESCRIPTION_NODES_PER_FRAGMENT_AVERAGE = "metric.description.correlator.nodesperfragment.rate";
    public static final String METRIC_DESCRIPTION_FRAGMENT_RATE = "metric.description.correlator.fragment.rate";
    public static final String METRIC_DESCRIPTION_LWMD_EVENT_HEAP_COUNT = "metric.description.correlator.lwmd.event.heap.count";
    public static final String METRIC_DESCRIPTION_LWMD_EVENT_SAMPLE_COUNT = "metric.description.correlator.lwmd.event.sample.count";
    public static final String METRIC_DESCRIPTION_LWMD_EVENT_ENDSAMPLE_COUNT = "metric.description.correlator.lwmd.event.endsample.count";
    public static final String METRIC_DESCRIPTION_LWMD_EVENT_HEAP_RATE = "metric.description.correlator.lwmd.event.heap.rate";
    public static final String METRIC_DESCRIPTION_LWMD_EVENT_SAMPLE_RATE = "metric.description.correlator.lwmd.event.sample.rate";
    public static final String METRIC_DESCRIPTION_LWMD_EVENT_ENDSAMPLE_RATE = "metric.description.correlator.lwmd.event.endsample.rate";
    public static final String METRIC_DESCRIPTION_LWMD_PROBE_EVENT_HEAP_RATE = "metric.description.correlator.lwmd.probe.event.heap.rate";
    public static final String METRIC_DESCRIPTION_LWMD_PROBE_EVENT_SAMPLE_RATE = "metric.description.correlator.lwmd.probe.event.sample.rate";
    public static final String METRIC_DESCRIPTION_LWMD_PROBE_EVENT_ENDSAMPLE_RATE = "metric.description.correlator.lwmd.probe.event.endsample.rate";

    /**
     * Field initializers run in textual order before the constructor body, so this is set before
     * droppedEventCount and the constructor call getString on it.
     */
    private final IResourceManager resourceManager = 
        ResourceManager.getResourceManager(ResourceManagerKey.class);
  
    public String getMetricProviderName()
    {
        return "Correlator";
    }

    /**
     * Only builds the aggregates; the per-probe metrics they combine are attached later in
     * addProbe.
     */
    public CorrelationMetrics()
    {
        txnCounter = new CompoundLongCounterMetric("total", "transactions", 
                resourceManager.getString(METRIC_DESCRIPTION_TRANSACTION_COUNT));
        activeFragmentCounter = new CompoundLongCounterMetric("active", "fragments", 
                resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT));
        activeNodeCounter = new CompoundLongCounterMetric("active", "nodes", 
                resourceManager.getString(METRIC_DESCRIPTION_NODE_ACTIVE_COUNT));
        cummulativeNodeCounter = new CompoundLongCounterMetric("total", "nodes", 
                resourceManager.getString(METRIC_DESCRIPTION_NODE_TOTAL_COUNT));
        // Unlike its neighbours this is a plain counter, so addProbe feeds nothing into it; its
        // value comes only from whatever increments this protected field.
        cummulativeFragmentCounter = new LongCounterMetric("total", "fragments", 
                resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT));
        // Counts completed fragments and is the shared input to both average metrics built in
        // registerMetrics.
        cummulativeDoneFragmentCounter = new CompoundLongCounterMetric("total", "fragments", 
                resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_DONE_COUNT));
        cummulativeFragmentTime = new CompoundLongCounterMetric("total", "fragment time", 
                resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TIME));
        // Compound max across probes, fed by the node counts each probe samples in
        // fragmentInAggregation.
        maxFragmentNodeCount = new CompoundMaxMetric("max", "fragment node count", 
                resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_NODE_COUNT));
        bufferCounter = new CompoundLongCounterMetric("total", "data blocks",
                resourceManager.getString(METRIC_DESCRIPTION_BUFFER_COUNT));
        totalLWMDHeapCounter = new CompoundLongCounterMetric("LWMD Heap Events", "events",
                resourceManager.getString(METRIC_DESCRIPTION_LWMD_EVENT_HEAP_COUNT));
        totalLWMDSampleCounter = new CompoundLongCounterMetric("LWMD Sample Events", "events",
                resourceManager.getString(METRIC_DESCRIPTION_LWMD_EVENT_SAMPLE_COUNT));
        totalLWMDEndSampleCounter = new CompoundLongCounterMetric("LWMD EndSample Events", "events",
                resourceManager.getString(METRIC_DESCRIPTION_LWMD_EVENT_ENDSAMPLE_COUNT));
    }

    /**
     * Storing the monitor here lets every later addProbe also register per-probe metrics; probes
     * added before this call only join the aggregates and are never registered individually.
     */
    public void registerMetrics(IMonitor monitor)
    {
        this.monitor = monitor;
        // register our metrics with the module
        monitor
                .addMetric(this, droppedEventCount);
        // Each RateMetric wraps the counter registered just before it, so a raw total and its rate
        // are listed side by side.
        monitor.addMetric(this, new RateMetric(droppedEventCount, 
                resourceManager.getString(METRIC_DESCRIPTION_EVENT_DROPPED_RATE)));
        monitor.addMetric(this, txnCounter);
        monitor.addMetric(this, new RateMetric(txnCounter, 
                resourceManager.getString(METRIC_DESCRIPTION_TRANSACTION_RATE)));
        monitor.addMetric(this, bufferCounter);
        monitor.addMetric(this, new RateMetric(bufferCounter, 
                resourceManager.getString(METRIC_DESCRIPTION_BUFFER_RATE)));
        monitor.addMetric(this, activeFragmentCounter);
        monitor.addMetric(this, activeNodeCounter);
        monitor.addMetric(this, cummulativeFragmentCounter);
        monitor.addMetric(this, cummulativeFragmentTime);
        // Both averages use cummulativeDoneFragmentCounter, so fragment time and node totals are
        // set against completed fragments only, not active ones.
        monitor.addMetric(this, new RatioMetric("average", "fragment time", 
                resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TIME_AVERAGE), 
                cummulativeFragmentTime, cummulativeDoneFragmentCounter));
        monitor.addMetric(this, new RatioMetric("average", "nodes/fragment", 
                resourceManager.getString(METRIC_DESCRIPTION_NODES_PER_FRAGMENT_AVERAGE),
                cummulativeNodeCounter, cummulativeDoneFragmentCounter));
        // The fragment rate is built on cummulativeFragmentCounter, the plain counter, rather than
        // on the done-fragment aggregate.
        monitor.addMetric(this, new RateMetric(cummulativeFragmentCounter, 
                resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_RATE)));
        monitor.addMetric(this, maxFragmentNodeCount);
        monitor.addMetric(this, totalLWMDHeapCounter);
        monitor.addMetric(this, totalLWMDSampleCounter);
        monitor.addMetric(this, totalLWMDEndSampleCounter);
        monitor.addMetric(this, new RateMetric(totalLWMDHeapCounter,
                resourceManager.getString(METRIC_DESCRIPTION_LWMD_EVENT_HEAP_RATE)));
        monitor.addMetric(this, new RateMetric(totalLWMDSampleCounter,
                resourceManager.getString(METRIC_DESCRIPTION_LWMD_EVENT_SAMPLE_RATE)));
        monitor.addMetric(this, new RateMetric(totalLWMDEndSampleCounter,
                resourceManager.getString(METRIC_DESCRIPTION_LWMD_EVENT_ENDSAMPLE_RATE)));
    }

    // called for each new probe by the Correlator
    public void addProbe(ProbeInfo probe, IIncomingEventStream channel)
    {
        // Links this probe's own counters into the matching aggregates; the probe keeps updating
        // its counters, and the aggregates combine them.
        txnCounter.addMetric(probe.txnCounter);
        activeFragmentCounter.addMetric(probe.activeFragmentCounter);
        cummulativeDoneFragmentCounter.addMetric(probe.doneFragmentCounter);
        cummulativeFragmentTime.addMetric(probe.cummulativeFragmentTime);
        activeNodeCounter.addMetric(probe.activeNodeCounter);
        cummulativeNodeCounter.addMetric(probe.totalNodeCounter);
        maxFragmentNodeCount.addMetric(probe.maxFragmentNodeCount);
        // The stream's buffer-count metric is cast to LongCounterMetric, so a stream returning
        // another metric type fails here with ClassCastException before any per-probe
        // registration.
        bufferCounter.addMetric((LongCounterMetric)channel
                .getBufferCountMetric());
        totalLWMDHeapCounter.addMetric(probe.totalLWMDHeapCounter);
        totalLWMDSampleCounter.addMetric(probe.totalLWMDSampleCounter);
        totalLWMDEndSampleCounter.addMetric(probe.totalLWMDEndSampleCounter);
        if (null != monitor)
        { // null until registerMetrics is called
            // These use the probe as provider, so they are grouped under that probe rather than
            // under Correlator.
            monitor.addMetric(probe, channel.getBufferCountMetric());
            monitor.addMetric(probe, channel.getBytesBufferedMetric());
            monitor.addMetric(probe, channel.getBufferUsageMetric());
            monitor.addMetric(probe, probe.eventTimeDeviation);
            monitor.addMetric(probe, probe.totalLWMDHeapCounter);
            monitor.addMetric(probe, probe.totalLWMDSampleCounter);
            monitor.addMetric(probe, probe.totalLWMDEndSampleCounter);
            monitor.addMetric(probe, probe.activeFragmentCounter);
            
            // Fresh RateMetric objects are built for each probe, so each probe gets its own rates
            // beside the aggregate rates registered once in registerMetrics.
            monitor.addMetric(probe, new RateMetric(probe.totalLWMDHeapCounter,
                    resourceManager.getString(METRIC_DESCRIPTION_LWMD_PROBE_EVENT_HEAP_RATE)));
            monitor.addMetric(probe, new RateMetric(probe.totalLWMDSampleCounter,
                    resourceManager.getString(METRIC_DESCRIPTION_LWMD_PROBE_EVENT_SAMPLE_RATE)));
            monitor.addMetric(probe, new RateMetric(probe.totalLWMDEndSampleCounter,
                    resourceManager.getString(METRIC_DESCRIPTION_LWMD_PROBE_EVENT_ENDSAMPLE_RATE)));
        }
    }

    public void removeProbe(ProbeInfo probe)
    {
    }

    /**
     * Moves a finished fragment from active to done in its probe's counters. Example: a fragment
     * created at 1000 ms holding 12 nodes and handled at 1750 ms lowers active fragments by 1 and
     * raises done fragments by 1. It adds 12 to total nodes and 750 to total fragment time,
     * samples 12 into the max, and subtracts 12 from active nodes.
     */
    public void fragmentInAggregation(ProbeNode probeNode,
            FragmentInstanceNode fragmentNode)
    {
        ProbeInfo probeInfo = probeNode.getProbeInfo();
        long nodeCount = fragmentNode.getNodeCount().longValue();
        // Duration is wall-clock time since creationTime, so it includes any wait before this
        // call; a clock set backwards can make it negative.
        long fragmentDuration = System.currentTimeMillis()
                - fragmentNode.creationTime;
        probeInfo.activeFragmentCounter.decrement();
        probeInfo.doneFragmentCounter.increment();
        probeInfo.totalNodeCounter.increment(nodeCount);
        probeInfo.cummulativeFragmentTime.increment(fragmentDuration);
        probeInfo.maxFragmentNodeCount.sampleValue(nodeCount);
        // The decrement is done by adding the negated node count; getNodeCount is read a second
        // time here rather than reusing nodeCount.
        probeInfo.activeNodeCounter.increment(0L
                - fragmentNode.getNodeCount().longValue());
    }

    /**
     * Stays null until registerMetrics runs; addProbe checks it before registering per-probe
     * metrics.
     */
    protected IMonitor monitor;

    /**
     * A plain counter not linked to any probe; its initializer relies on resourceManager being
     * declared above it.
     */
    protected final LongCounterMetric droppedEventCount = 
        new LongCounterMetric("total", "dropped events",
        resourceManager.getString(METRIC_DESCRIPTION_EVENT_DROPPED_COUNT));

    /**
     * Aggregates that addProbe links probe counters into; the private ones are reachable from
     * outside only through the monitor.
     */
    private final CompoundLongCounterMetric txnCounter;
    private final CompoundLongCounterMetric activeFragmentCounter;
    protected final LongCounterMetric cummulativeFragmentCounter;
    protected final CompoundLongCounterMetric cummulativeDoneFragmentCounter;
    private final CompoundLongCounterMetric activeNodeCounter;
    public final CompoundLongCounterMetric cummulativeNodeCounter;
    private final CompoundLongCounterMetric bufferCounter;
    public final CompoundLongCounterMetric cummulativeFragmentTime;
    public final CompoundMaxMetric maxFragmentNodeCount;
    
    private final CompoundLongCounterMetric totalLWMDHeapCounter;
    private final CompoundLongCounterMetric totalLWMDSampleCounter;
    private final CompoundLongCounterMetric totalLWMDEndSampleCounter;

}
