/*
 * Defines the aggregator's monitoring metrics and registers them with a monitor. The global node,
 * fragment and bucket counters are compound counters. register feeds each bucket set's own
 * counters into them, so the global values cover every bucket set passed in. It also registers
 * those per-bucket counters, and rates built over them, under each bucket set as provider. The
 * ratio metrics are derived from counter fields held here, such as average nodes per fragment from
 * totalNodeCounter and totalFragmentCounter. Bucket sets are read only while register runs, so
 * sets created after it returns are not included.
 */
package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.data.bucket.BucketSet;
import com.melsaro.diagnostics.common.modules.monitoring.AverageDurationMetric;
import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MaxValueMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RatioMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;

/**
 * Metrics for aggregation
 */

public class AggregationMetrics implements IMetricProvider {
    /**
     * Shared by all instances; each metric field calls it while being initialized to turn a
     * description key below into description text.
     */
    static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

 // Metric descriptions
    private static final String METRIC_DESCRIPTION_NODE_ACTIVE_COUNT =
        "metric.description.aggregator.node.active.count";
    private static final String METRIC_DESCRIPTION_NODE_TOTAL_COUNT =
        "metric.description.aggregator.node.total.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT =
        "metric.description.aggregator.fragment.active.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT =
        "metric.description.aggregator.fragment.total.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_DONE_COUNT =
        "metric.description.aggregator.fragment.done.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_TOTAL_TIME =
        "metric.description.aggregator.fragment.total.time";
    private static final String METRIC_DESCRIPTION_NODE_PER_FRAGMENT_AVERAGE =
        "metric.description.aggregator.nodeperfragment.average";
    private static final String METRIC_DESCRIPTION_NODES_IN_FRAGMENT_MAX =
        "metric.description.aggregator.nodesinfragment.max";
    private static final String METRIC_DESCRIPTION_TRANSACTION_DURATION_TIME =
        "metric.description.aggregator.transaction.time";
    private static final String METRIC_DESCRIPTION_BUCKET_TOTAL_COUNT =
        "metric.description.aggregator.bucket.bucket.count";
    private static final String METRIC_DESCRIPTION_TRANSACTION_DONE_COUNT =
        "metric.description.aggregator.transaction.done.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_TOTAL_RATE =
        "metric.description.aggregator.fragment.total.rate";
    private static final String METRIC_DESCRIPTION_FRAGMENT_TIME_AVERAGE =
        "metric.description.aggregator.fragment.time.average";
    private static final String METRIC_DESCRIPTION_BUCKET_TOTAL_RATE =
        "metric.description.aggregator.bucket.bucket.rate";
    private static final String METRIC_DESCRIPTION_BUCKET_NODE_RATE =
        "metric.description.aggregator.bucket.node.rate";
    private static final String METRIC_DESCRIPTION_BUCKET_FRAGMENT_RATE =
        "metric.description.aggregator.bucket.fragment.rate";
    private static final String METRIC_DESCRIPTION_BUCKET_RATE =
        "metric.description.aggregator.bucket.rate";
    private static final String METRIC_DESCRIPTION_BUCKET_LWMD_RATE =
        "metric.description.aggregator.bucket.lwmd.rate";
    private static final String METRIC_DESCRIPTION_TRANSACTION_DURATION_AVERAGE =
        "metric.description.aggregator.transaction.average";
    private static final String METRIC_DESCRIPTION_TRANSACTION_DURATION_AVERAGE_RUNNING =
        "metric.description.aggregator.transaction.average.running";

    /**
     * Starts with no children; register adds every non-null transaction bucket set's
     * activeNodeCounter to it, so its value covers all of them.
     */
    public final CompoundLongCounterMetric activeNodeCounter =
        new CompoundLongCounterMetric("total", "active nodes",
           resourceManager.getString(METRIC_DESCRIPTION_NODE_ACTIVE_COUNT), false);
    public final CompoundLongCounterMetric totalNodeCounter =
        new CompoundLongCounterMetric("total", "nodes",
           resourceManager.getString(METRIC_DESCRIPTION_NODE_TOTAL_COUNT), false);
    public final CompoundLongCounterMetric activeFragmentCounter =
        new CompoundLongCounterMetric("total", "active fragments",
           resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT),  false);
    public final CompoundLongCounterMetric totalFragmentCounter =
        new CompoundLongCounterMetric("total", "fragments",
           resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT), false);
    /**
     * A plain counter that register never adds to the monitor directly; it appears only as the
     * denominator of the average fragment time ratio.
     */
    public final LongCounterMetric doneFragmentCounter =
        new LongCounterMetric("total done", "fragments",
           resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_DONE_COUNT));
    /**
     * Unlike the node and fragment counters, this one receives the totalBucketCounter of both the
     * transaction and the LWMD bucket sets.
     */
    public final CompoundLongCounterMetric totalBucketCounter =
        new CompoundLongCounterMetric("total" , "buckets",
           resourceManager.getString(METRIC_DESCRIPTION_BUCKET_TOTAL_COUNT), false);
    /**
     * Ratio of the two compound counters above, for example 120 nodes over 40 fragments gives 3
     * nodes per fragment; it follows their values as buckets update them.
     */
    public final RatioMetric averageNodesPerFragmentMetric =
        new RatioMetric("average", "nodes/fragment",
           resourceManager.getString(METRIC_DESCRIPTION_NODE_PER_FRAGMENT_AVERAGE), totalNodeCounter, totalFragmentCounter);
    /**
     * register does not link the bucket sets' own maxNodesInFragment metrics to this one; those
     * are only registered separately under each bucket set.
     */
    public final MaxValueMetric maxNodesInFragment =
        new MaxValueMetric("max", "nodes/fragment",
            resourceManager.getString(METRIC_DESCRIPTION_NODES_IN_FRAGMENT_MAX));
    public final LongCounterMetric totalFragmentTime =
        new LongCounterMetric("total", "fragment time",
           resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TOTAL_TIME));
    /**
     * Numerator of the average transaction duration ratio built in register; totalDoneTxnMetric
     * below is its denominator.
     */
    public final LongCounterMetric totalTxnDurationMetric =
        new LongCounterMetric("total", "transaction duration",
           resourceManager.getString(METRIC_DESCRIPTION_TRANSACTION_DURATION_TIME));
    public final LongCounterMetric totalDoneTxnMetric =
        new LongCounterMetric("total", "done transactions",
           resourceManager.getString(METRIC_DESCRIPTION_TRANSACTION_DONE_COUNT));

    /**
     * Registered next to the ratio-based transaction duration average, as a separate
     * AverageDurationMetric with its own state.
     */
    public final AverageDurationMetric transactionDurationRunningAverage = new AverageDurationMetric("running average",
                                    "transaction duration", resourceManager.getString(METRIC_DESCRIPTION_TRANSACTION_DURATION_AVERAGE_RUNNING));

    /**
     * Provider name for the metrics that register adds with this object as provider; per-bucket
     * metrics use their bucket set as provider instead.
     */
    public String getMetricProviderName(){
        return "Aggregator";
    }

    /**
     * Both arrays must be non-null because their lengths are read, while null elements are
     * skipped; global metrics are registered before any per-bucket ones.
     */
    public void register(IMonitor monitor, TxnBucketSet[] txnTypeBucketSets, LWMDBucketSet[] lwmdTypeBucketSets){
        // register global (not by bucket) metrics
           monitor.addMetric(this,activeNodeCounter);
           monitor.addMetric(this,totalNodeCounter);
        monitor.addMetric(this,activeFragmentCounter);
        monitor.addMetric(this,totalFragmentCounter);
        // The rate wrapper is created inline and not kept in a field, so the monitor holds the
        // only reference this class hands out.
        monitor.addMetric(this,new RateMetric(totalFragmentCounter, resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TOTAL_RATE)));
        monitor.addMetric(this,totalBucketCounter);
        monitor.addMetric(this,new RateMetric(totalBucketCounter, resourceManager.getString(METRIC_DESCRIPTION_BUCKET_TOTAL_RATE)));
        monitor.addMetric(this, averageNodesPerFragmentMetric);
        monitor.addMetric(this, maxNodesInFragment);
        monitor.addMetric(this,totalFragmentTime);
        // Divides total fragment time by completed rather than total fragments, for example 5000
        // over 10 done fragments gives 500, so fragments still running do not lower the average.
        monitor.addMetric(this, new RatioMetric("average", "fragment time",
                 resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TIME_AVERAGE), totalFragmentTime, doneFragmentCounter));
        monitor.addMetric(this,totalDoneTxnMetric);
        monitor.addMetric(this, transactionDurationRunningAverage);
        // Same pattern for transactions: for example a total duration of 9000 over 30 done
        // transactions gives an average of 300.
        monitor.addMetric(this, new RatioMetric("average", "transaction duration",
                 resourceManager.getString(METRIC_DESCRIPTION_TRANSACTION_DURATION_AVERAGE), totalTxnDurationMetric, totalDoneTxnMetric));

        // register by broker bucket metrics
        //todo: what if a bucket is deleted/created afterwards?
        for( int i = 0; i < txnTypeBucketSets.length; i++){
            // Null slots are skipped, so the array may be sparse.
            if( null != txnTypeBucketSets[i] ){
                TxnBucketSet bucketSet = txnTypeBucketSets[i];
                // bucket metrics
                activeNodeCounter.addMetric(txnTypeBucketSets[i].activeNodeCounter);
                totalNodeCounter.addMetric( txnTypeBucketSets[i].totalNodeCounter );
                activeFragmentCounter.addMetric( txnTypeBucketSets[i].activeFragmentCounter );
                totalFragmentCounter.addMetric( txnTypeBucketSets[i].totalFragmentCounter );

                // The same counter objects are also registered under the bucket set as provider,
                // so each is visible per bucket as well as inside the global totals.
                monitor.addMetric(bucketSet, txnTypeBucketSets[i].activeNodeCounter );
                monitor.addMetric(bucketSet, txnTypeBucketSets[i].totalNodeCounter );
                monitor.addMetric(bucketSet, new RateMetric(txnTypeBucketSets[i].totalNodeCounter, resourceManager.getString(METRIC_DESCRIPTION_BUCKET_NODE_RATE)));
                monitor.addMetric(bucketSet, txnTypeBucketSets[i].activeFragmentCounter );
                monitor.addMetric(bucketSet, txnTypeBucketSets[i].totalFragmentCounter );
                monitor.addMetric(bucketSet, new RateMetric(txnTypeBucketSets[i].totalFragmentCounter, resourceManager.getString(METRIC_DESCRIPTION_BUCKET_FRAGMENT_RATE)));
                // The active bucket count is registered only per bucket; no global compound
                // counter collects it.
                monitor.addMetric(bucketSet, txnTypeBucketSets[i].activeBucketCounter );
                monitor.addMetric(bucketSet, txnTypeBucketSets[i].totalBucketCounter );
                monitor.addMetric(bucketSet, new RateMetric(txnTypeBucketSets[i].totalBucketCounter, resourceManager.getString(METRIC_DESCRIPTION_BUCKET_RATE)));
                monitor.addMetric(bucketSet, txnTypeBucketSets[i].maxNodesInFragment );
                // The per-bucket total is added only after its rate has been registered.
                totalBucketCounter.addMetric(txnTypeBucketSets[i].totalBucketCounter);
            }
        }
         for( int i = 0; i < lwmdTypeBucketSets.length; i++){
            if( null != lwmdTypeBucketSets[i] ){
                // LWMD sets contribute only bucket counters; they have no node or fragment
                // counters to register or link.
                BucketSet bucketSet = lwmdTypeBucketSets[i];
                // bucket metrics

                monitor.addMetric(bucketSet, lwmdTypeBucketSets[i].activeBucketCounter );
                monitor.addMetric(bucketSet, lwmdTypeBucketSets[i].totalBucketCounter );
                monitor.addMetric(bucketSet, new RateMetric(lwmdTypeBucketSets[i].totalBucketCounter, resourceManager.getString(METRIC_DESCRIPTION_BUCKET_LWMD_RATE)));

                // Because of this, the global bucket total and the rate registered over it earlier
                // include LWMD buckets as well.
                totalBucketCounter.addMetric(lwmdTypeBucketSets[i].totalBucketCounter);
            }
        }
    }
}
