/*
 * Gives subclasses flag-bit helpers built on two abstract getters; each final method calls
 * getMetaDataFlagBits afresh, and getMetaDataFlags pairs those bits with getMetricType in a new
 * MetaDataFlags.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;

public abstract class MetaDataFlagsHolder
{
  public abstract long getMetaDataFlagBits();
  public abstract Metric.Type getMetricType();

  public final MetaDataFlags getMetaDataFlags()
  {
    return new MetaDataFlags(getMetricType(), getMetaDataFlagBits());
  }
  public final boolean doesNotHaveAnyMetaDataFlagsSet()
  {
    return !hasMetaDataFlagsSet();
  }
  public final boolean hasMetaDataFlagsSet()
  {
    return getMetaDataFlagBits() != 0;
  }
  public final boolean hasFollowingFlagsSet(long metaDataFlagBits)
  {
    // True only when every bit of the mask is set: bits 0b0110 with mask 0b0100 give true, mask
    // 0b1001 gives false, and a mask of 0 always gives true.
    return (getMetaDataFlagBits() & metaDataFlagBits) == metaDataFlagBits;
  }
}
