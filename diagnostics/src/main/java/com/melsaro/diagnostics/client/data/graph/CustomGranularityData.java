/*
 * Wraps an existing granularity and answers every query by forwarding to it, except
 * getDisplayName, which returns the label passed to the constructor. Values are read from the
 * wrapped object on each call rather than stored, so later changes to it show through, and
 * setLastModifiedBucketStartTime changes the wrapped object itself. Writing through IWritable is
 * not supported and always throws UnsupportedOperationException. getOriginalGranularityData hands
 * back the wrapped instance.
 */
package com.melsaro.diagnostics.client.data.graph;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * This class allows us to create a granularity data object with a custom 
 * label to be displayed in drop-down boxes where users can select a 
 * granularity. It basically copies all properties from the original
 * object except the display name.
 * 
 */
public class CustomGranularityData implements IGranularityData {

  /**
   * Target of every delegated call; never null, as the constructor enforces.
   */
  private final IGranularityData originalGranularityData;
  /**
   * Returned as the display name; never null.
   */
  private final String customLabel;
  
  /**
   * Rejects a null granularity or a null label with IllegalArgumentException, so no later call
   * needs a null check.
   */
  public CustomGranularityData(IGranularityData original, String label) {
    if (null==original){
      throw new IllegalArgumentException("Must have a valid granualrity.");
    }
    if (null==label){
      throw new IllegalArgumentException("Must have a valid label.");
    }
    
    this.originalGranularityData = original;
    this.customLabel = label;
  }
  
  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getIndex()
   */
  public int getIndex() {
    return this.originalGranularityData.getIndex();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getDuration()
   */
  public long getDuration() {
    return this.originalGranularityData.getDuration();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getDuration(long)
   */
  public long getDuration(long startTime) {
    return this.originalGranularityData.getDuration(startTime);
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getDurationStartTime(long)
   */
  public long getDurationStartTime(long startTime) {
    return this.originalGranularityData.getDurationStartTime(startTime);
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getUnit()
   */
  public int getUnit() {
    return this.originalGranularityData.getUnit();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getNumUnits()
   */
  public int getNumUnits() {
    return this.originalGranularityData.getNumUnits();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getPersist()
   */
  public boolean getPersist() {
    return this.originalGranularityData.getPersist();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getDurationStartTime(long, int)
   */
  public long getDurationStartTime(long startTime, int offset) {
    return this.originalGranularityData.getDurationStartTime(startTime, offset);
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getNumOnlineBuckets()
   */
  public int getNumOnlineBuckets() {
    return this.originalGranularityData.getNumOnlineBuckets();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getTrendResolution()
   */
  public long getTrendResolution() {
    return this.originalGranularityData.getTrendResolution();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getHasRolling()
   */
  public boolean getHasRolling() {
    return this.originalGranularityData.getHasRolling();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getName()
   */
  public String getName() {
    return this.originalGranularityData.getName();
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#getDisplayName()
   */
  public String getDisplayName() {
    // The only value not taken from the wrapped granularity.
    return customLabel;
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IGranularityData#write(com.melsaro.diagnostics.common.io.IWritable.DataOut)
   */
  public void write(IWritable.DataOut output) throws IOException {
    // Throws on every call, so this wrapper cannot be serialised; callers needing output must use
    // the wrapped granularity instead.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Unwraps to the underlying granularity, whose getDisplayName gives its own label rather than
   * the custom one.
   */
  public IGranularityData getOriginalGranularityData() {
    return originalGranularityData;
  }
  
  @Override
  public int getRetention() {
    return this.originalGranularityData.getRetention();
  }

  @Override
  public void setLastModifiedBucketStartTime(long bucketStartTime) {
    // Forwards the change to the wrapped object, so it is visible to every holder of that
    // original, not only to this wrapper.
    this.originalGranularityData.setLastModifiedBucketStartTime(bucketStartTime);
  }

  @Override
  public int getNumberOfBucketsInTimeRange(QueryTimeRange timeRange) {
    // Bucket counts depend only on the wrapped granularity; the custom label has no effect on
    // them.
    return this.originalGranularityData.getNumberOfBucketsInTimeRange(timeRange);
  }

  

}
