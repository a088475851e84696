/*
 * Declares a serializable manager that maps between times and trend point indexes over a time
 * range that can be changed. Its points have a fixed count and a fixed time per point.
 */
package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;

public interface ITrendManager extends Serializable {
  public int getNumberOfPoints();

  public long getTimePerPoint();

  public void changeTime(long startTime, long endTime);

  public long getEndTime();

  public long getStartTimeOfPoint(int indexOfPoint);

  public long getStartTimeOfIndex(int index);

  public int getIndexForPoint(int pointIndex);

  public int getIndexForTime(long time);

  /**
   * This lookup also takes a listener that can be told to reset a trend index.
   */
  public int getIndexForTime(long time, ResetListener resetListener);

  /**
   * The listener receives the index to reset and the current point's time.
   */
  public static interface ResetListener {
    public void resetTrendAtIndex(int index, long currentPointTime);
  }
}
