package com.melsaro.appcritic.io;

import cern.colt.list.LongArrayList;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is a flexible data class for collecting information about the
 * layers of a system over time.  This data structure keeps N buckets of some unit
 */
public class LayersTrend implements Serializable {
  /**
   * Bucket layout: bucket index (oldestBucket + p) % numBuckets holds period p, which starts at
   * oldestBucketStartTime + p * microsPerBucket.
   */
  private static final long serialVersionUID = 2532361293515605303L;

  /**
   * These flags are static, so each warning is logged at most once per JVM, shared by all
   * instances.
   */
  private static boolean tooSlowLogged = false;
private static boolean droppedEnterLogged = false;
private static boolean funnyTimesLogged = false;

private final int numBuckets;
  private final long microsPerBucket;

  final HashMap byName = new HashMap();

  int oldestBucket = 0;
  long oldestBucketStartTime = 0;

  public LayersTrend() {
    // The defaults give 6 buckets of 10 seconds each, so the window spans one minute of
    // microseconds.
    this(6, 10 * 1000 * 1000);
  }

  public LayersTrend(int numberOfPeriods, long microsPerPeriod) {
    this.numBuckets = numberOfPeriods;
    this.microsPerBucket = microsPerPeriod;
  }

  public int getNumberOfPeriods() {
    return this.numBuckets;
  }

  public long getStartTimeOfPeriod(int period) {
    // Period 2 with the defaults starts 20,000,000 micros after the oldest bucket's start.
    return oldestBucketStartTime + (period * this.microsPerBucket);
  }

  public long getMicrosPerPeriod() {
    return this.microsPerBucket;
  }

  public Iterator getLayers() {
    return byName.values().iterator();
  }

  public Layer getLayer(String name) {
    if (name == null)
      name = "";
    Layer layer = (Layer) byName.get(name);
    if (layer == null) {
      layer = new Layer(name);
      byName.put(name, layer);
    }
    return layer;
  }

  /** @returns The bucket containing that time within the range.  -1 if that bucket is too old or new for the current window */
  private int getBucketContainingTime(long time) {
    // Returns -1 for times before the window or at or past its end; it never slides the window.
    long offset = time - oldestBucketStartTime;
    if (offset < 0)
      return -1;

    long period = (offset / this.microsPerBucket);
    if (period >= numBuckets)
      return -1;

    return getBucketForPeriod(period);
  }

  /** @returns The bucket for the period given.  Note that periods are 0-indexed, not actual buckets. */
  private int getBucketForPeriod( long period ) {
    // With oldestBucket 4 and 6 buckets, period 3 maps to bucket 1.
    return (oldestBucket + (int) period) % numBuckets;
  }

  /** Retrieves or creates the layer period for the time provided */
  private int getOrCreatePeriod( long time ) {
    // Unlike getBucketContainingTime, a time past the window slides the window forward so that the
    // time falls in the last period.
    long offset = time - oldestBucketStartTime;
    // Data older than the current window
    if (offset < 0)
      return -1;

    long period = (offset / this.microsPerBucket);
    if (period >= numBuckets) {
      // make room for the data
      int movement = (int) Math.min(period + 1 - numBuckets, (long) numBuckets);
      Iterator it = byName.values().iterator();
      while (it.hasNext()) {
        Layer layer = (Layer) it.next();
        for (int i=0; i<movement; i++) {
          int bucketToClear = (oldestBucket + i) % numBuckets;
          layer.bucketTimes[bucketToClear] = 0;
        }
      }
      oldestBucket = (oldestBucket + movement) % numBuckets;
      // The start time moves by the full jump even when movement was capped. Example: 6 buckets,
      // period 20 gives movement 6 but advances the start by 15 buckets.
      oldestBucketStartTime += (period + 1 - numBuckets) * this.microsPerBucket;

      // After sliding, the time always falls in the newest period.
      period = numBuckets - 1;
    }

    return (int) period;
  }

  public String toString() {
    return new StringBuffer()
      .append("LayersTrend [microsPerBucket:")
      .append(microsPerBucket)
      .append("]:")
      .append(byName).toString();
  }

  public class Layer implements Serializable {
    private static final long serialVersionUID = -7337271225841987343L;

    public final String name;
    /**
     * One slot per bucket, indexed by ring position and not by period. Each slot sums the micros
     * spent in the layer during that bucket.
     */
    long[] bucketTimes;

    /**
     * Start times of enters not yet matched by an exit. The same start time may appear more than
     * once.
     */
    LongArrayList activeStartTimes = new LongArrayList(20);



    Layer(String name) {
      this.name = name;
      this.bucketTimes = new long[numBuckets];
    }

    public String toString() {
      StringBuffer buf = new StringBuffer(this.name);
      buf.append("  ");
      for (int i=0; i<this.bucketTimes.length; i++) {
        buf.append(this.bucketTimes[i]);
        buf.append(" ");
      }
      return buf.toString();
    }

    public int getNumberOfActivePeriods() {
      return this.activeStartTimes.size();
    }

    public void enterLayer( long startTimeMicros ) {
      activeStartTimes.add(startTimeMicros);
    }

    /**
     * This expects a non-empty list; on an empty list getQuick(-1) is called. The common case of
     * removing the most recent enter is done without a search.
     */
    public void dropEnter( long startTimeMicros ) {
      int last = activeStartTimes.size() - 1;
      if (activeStartTimes.getQuick(last) == startTimeMicros) {
        activeStartTimes.remove(last);
      } else {
        activeStartTimes.delete(startTimeMicros);
        // The size is unchanged only when delete found nothing, which is the missing-enter case.
        if (!droppedEnterLogged && last == activeStartTimes.size() - 1) {
          droppedEnterLogged = true;
          LoggerManager.warning( LayersTrend.class, "Missing enter for " + startTimeMicros);
        }
      }
    }

    public void collapseActiveTimes( long until ) {
    }

    public long getValueAtTime( long periodStartTime ) {
      // A time outside the window gives -1, which cannot be told apart from an empty reading.
      int bucket = getBucketContainingTime(periodStartTime);
      if (bucket < 0)
        return -1;
      return bucketTimes[bucket];
    }

    public long getValueInPeriod( int period ) {
      if ((period < 0) || (period >= numBuckets))
        throw new IllegalArgumentException("Period " + period + " outside range 0.." + numBuckets);
      return bucketTimes[getBucketForPeriod(period)];
    }

    /** Exit this layer */
    public void exitLayer(long originalStartTime, long endTime) {
      // Exits with no matching enter are ignored, so time is only counted for enters that are
      // still tracked.
      if (!activeStartTimes.contains(originalStartTime)) {
          LoggerManager.warning(LayersTrend.class, "LayersTrend missing start: " + originalStartTime);
        return;
      }

      // This call may slide the window and clear old buckets in every layer before the time is
      // added.
      int period = getOrCreatePeriod(endTime);
      if (period < 0) {
        // drop this enter, log a warning if this is the first dropped enter, because it may mean the incoming data is too old to be useful
        dropEnter(originalStartTime);
        if (!tooSlowLogged) {
          tooSlowLogged = true;
          LoggerManager.warning( LayersTrend.class, "LayersTrend incoming data is out-of-sync enough that at least one entry was updated after expiration." );
        }
        return;
      }
      long periodStartTime = getStartTimeOfPeriod( period );
      // Time before the window start is clipped, because those buckets are already gone.
      long effectiveStartTime = Math.max( originalStartTime, oldestBucketStartTime );
      int bucket = getBucketForPeriod( period );

      // The span crosses bucket boundaries: the tail goes to the end bucket, whole buckets in
      // between get microsPerBucket each, and the head goes to the first bucket.
      if (periodStartTime > effectiveStartTime) {
        // update the front-offset period's time
          long inc = endTime - periodStartTime;
        if (!funnyTimesLogged && inc < 0) {
            funnyTimesLogged = true;
            LoggerManager.warning( LayersTrend.class,  "Found negative layertime (frontperiod): " + inc + "!");
        }
          this.bucketTimes[bucket] += inc;
        // update the in-between full periods to account for an entire bucketTime
        while (true) {
          // Walks backwards around the ring; adding numBuckets keeps the index from going
          // negative.
          bucket = (bucket + numBuckets - 1) % numBuckets;
          periodStartTime -= microsPerBucket;
          if (periodStartTime <= effectiveStartTime)
            break;
          bucketTimes[bucket] += microsPerBucket;
        }
        // update the back-offset period's time
          inc = microsPerBucket + periodStartTime - effectiveStartTime;
        if (!funnyTimesLogged && inc <= 0) {
            funnyTimesLogged = true;
            LoggerManager.warning( LayersTrend.class,  "Found negative layertime (backperiod): " + inc + "!");
        }
        // After the loop periodStartTime is at or before effectiveStartTime, so this adds the part
        // from effectiveStartTime to the end of that bucket.
        bucketTimes[bucket] += microsPerBucket + periodStartTime - effectiveStartTime;
      } else {
        // these were all in the same period
          long inc = endTime - effectiveStartTime;
        if (!funnyTimesLogged && inc < 0) {
            funnyTimesLogged = true;
            LoggerManager.warning( LayersTrend.class,  "Found negative layertime: " + inc + "!");
        }
          bucketTimes[bucket] += inc;
      }
      // The enter is removed only after its time has been counted.
      dropEnter(originalStartTime);
    }


  }
}
