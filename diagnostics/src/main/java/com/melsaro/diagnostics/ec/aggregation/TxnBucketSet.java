/*
 * Creates and tracks TxnBucket instances for a single transaction type, on top of the generic
 * BucketSet machinery. The constructor picks bucket duration and timeout from properties according
 * to the type, and createBucket hands those values to each new bucket. Each bucket's node and
 * fragment counters are added to compound "active" and "total" metrics. Buckets call back into
 * this set through their bucketSet field to adjust timestamps and to detach their active counters.
 */
package com.melsaro.diagnostics.ec.aggregation;

import cern.colt.list.LongArrayList;

import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.data.bucket.BucketSet;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MaxValueMetric;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;

import java.util.List;

/**
 * maintains transaction buckets of one type. has some methods to expedite
 * lookup of relevant buckets.
 */

public class TxnBucketSet extends BucketSet {
  private static final String METRIC_DESCRIPTION_NODE_ACTIVE_COUNT="metric.description.txnbucketset.node.active.count";
  private static final String METRIC_DESCRIPTION_NODE_TOTAL_COUNT="metric.description.txnbucketset.node.total.count";
  private static final String METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT="metric.description.txnbucketset.fragment.active.count";
  private static final String METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT="metric.description.txnbucketset.fragment.total.count";
  private static final String METRIC_DESCRIPTION_NODES_IN_FRAGMENT_MAX="metric.description.txnbucketset.nodesinfragment.max";

  /**
   * Fixed at construction; it selects the duration properties below and is passed to every bucket
   * created.
   */
  protected final int txnType;

  /**
   * Read only by getLocalAdjustedTime.
   */
  protected OpalTime opalTime;

  /**
   * Each bucket's nodeCounter joins this in createBucket, but it leaves only when that bucket
   * calls its own removeMetrics, not in removeBucket.
   */
  public final CompoundLongCounterMetric activeNodeCounter;

  /**
   * Unlike the active counter, a bucket's nodeCounter leaves this one in removeBucket.
   */
  public final CompoundLongCounterMetric totalNodeCounter;

  public final CompoundLongCounterMetric activeFragmentCounter;

  public final CompoundLongCounterMetric totalFragmentCounter;

  public final MaxValueMetric maxNodesInFragment;

  /**
   * create a transaction bucket set
   * 
   * @param properties
   *                   properties holding the bucket durations
   * @param bucketTimeoutList
   * @param type
   *                   type of transactions in the bucketset
   * @param opalTime
   *                   used to adjust timestamps to local time
   */
  public TxnBucketSet(PropertiesUtil properties, List<Bucket> bucketTimeoutList, int type, OpalTime opalTime) {      
    // The super call gets a display name built from the type string plus " Buckets", e.g. the
    // summary tree type name followed by " Buckets".
    super(properties, bucketTimeoutList, TxnType.getTypeString(type) + " Buckets");
    txnType = type;
    this.opalTime = opalTime;

    IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

    activeNodeCounter = new CompoundLongCounterMetric("active","nodes",resourceManager.getString(METRIC_DESCRIPTION_NODE_ACTIVE_COUNT), false);
    totalNodeCounter = new CompoundLongCounterMetric("total","nodes",resourceManager.getString(METRIC_DESCRIPTION_NODE_TOTAL_COUNT),true);

    activeFragmentCounter = new CompoundLongCounterMetric("active","fragments",resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT),false);
    totalFragmentCounter = new CompoundLongCounterMetric("total","fragments",resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT),true);

    maxNodesInFragment = new MaxValueMetric("max","nodes/fragment",resourceManager.getString(METRIC_DESCRIPTION_NODES_IN_FRAGMENT_MAX));

    // Overwrites the inherited duration and timeoutDuration after super has run; createBucket
    // passes these values to every bucket. Example: a TZ_RU_TYPE set with no properties gets 60000
    // and 10000. Any type not listed throws, so no set can be built for other types.
    switch(txnType) {
      case TxnType.LR_OFFLINE_TYPE:
        duration = properties.getTimeDurationProperty("bucket.lr.offline.duration", 5000L);
        timeoutDuration = properties.getTimeDurationProperty("bucket.lr.offline.timeout.duration", 10000L);
        break;
      case TxnType.TZ_VU_TYPE:
        duration = properties.getTimeDurationProperty("bucket.tz.vu.duration", 30000L);
        timeoutDuration = properties.getTimeDurationProperty("bucket.tz.vu.timeout.duration", 10000L);
        break;
      case TxnType.TZ_RU_TYPE:
        duration = properties.getTimeDurationProperty("bucket.tz.ru.duration", 60000L);
        timeoutDuration = properties.getTimeDurationProperty("bucket.tz.ru.timeout.duration", 10000L);
        break;
      case TxnType.LR_OFFLINE_SR_TYPE:
        duration = properties.getTimeDurationProperty("bucket.lr.offline.sr.duration", 5000L);
        timeoutDuration = properties.getTimeDurationProperty("bucket.lr.offline.sr.timeout.duration", 10000L);
        break;
      case TxnType.SUMMARY_VU_TYPE:
      case TxnType.SUMMARY_VU_SR_TYPE:
      case TxnType.SUMMARY_RU_TYPE:
        duration = properties.getTimeDurationProperty("bucket.summary.trend.duration", 5000L);
        timeoutDuration = properties.getTimeDurationProperty("bucket.summary.trend.timeout.duration", 5000L);
        break;
      case TxnType.SUMMARY_TREE_TYPE:
        duration = properties.getTimeDurationProperty("bucket.summary.tree.duration", 75000L);
        timeoutDuration = properties.getTimeDurationProperty("bucket.summary.tree.timeout.duration", 10000L);
        break;
      default:
        throw new IllegalArgumentException("unknown transaction type");
    }
  }

  public OpalTimestamp getLocalAdjustedTime(OpalTimestamp time) {
    return opalTime.adjustToLocalTime(time);
  }

  /**
   * Passes this set to the bucket so its casts of bucketSet back to TxnBucketSet work, then
   * registers its counters with both active and total compounds.
   */
  protected Bucket createBucket(OpalTimestamp bucketStartTime) {
    TxnBucket bucket = new TxnBucket(this, txnType, bucketStartTime, duration, timeoutDuration, properties);

    activeNodeCounter.addMetric(bucket.nodeCounter);
    totalNodeCounter.addMetric(bucket.nodeCounter);

    activeFragmentCounter.addMetric(bucket.fragmentCounter);
    totalFragmentCounter.addMetric(bucket.fragmentCounter);

    return bucket;
  }

  /**
   * Detaches only the total counters; the active ones stay attached until TxnBucket.removeMetrics
   * runs.
   */
  public void removeBucket(Bucket b) {        
    super.removeBucket(b);
    totalNodeCounter.removeMetric(((TxnBucket) b).nodeCounter);
    totalFragmentCounter.removeMetric(((TxnBucket) b).fragmentCounter);
  }

  /**
   * Copies the map's keys into a list sized by keys(); the map is hashed, so the start times come
   * back in no guaranteed order.
   */
  public long[] getBucketStartTimes() {
    LongArrayList keyList = new LongArrayList(0);
    timeToBucketMap.keys(keyList);
    return keyList.elements();
  }

  /**
   * Looks up an exact key only and never creates a bucket; a timestamp with no bucket yields null.
   */
  public TxnBucket getExistingBucket(long timestamp) {
    return (TxnBucket) timeToBucketMap.get(timestamp);
  }

}
