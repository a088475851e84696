/*
 * Chart data set that drops points lying more than a fixed x-distance behind its newest point,
 * cropping after every append and whenever the window changes.
 */
package com.melsaro.diagnostics.client.component.helpers;

import ilog.views.chart.data.IlvDefaultDataSet;
import ilog.views.chart.util.IlvDoubleArray;

public class FixedHistoryDataSet extends IlvDefaultDataSet {
  private long history;

  public FixedHistoryDataSet(final String name, final long history) {
    super(name);
    this.history = history;
  }

  /**
   * Scans from the end for an exact x match and overwrites its y; only a new x appends and crops.
   * The batch groups the change, and endBatch still runs on the early return.
   */
  public void addOrUpdateData(final double x, final double y) {
    final int size = xValues.size();
    startBatch();
    try {
      for (int i = size - 1; i >= 0; i--) {
        if (x == xValues.get(i)) {
          setData(i, x, y);
          return;
        }
      }
      addData(x, y);
    } finally {
      endBatch();
    }
  }

  /**
   * Assumes x values ascend, so the last one is the largest. With history 10 and x values 0, 5,
   * 12, 15, min is 5 and start stops at 12 (index 2), leaving 12 and 15.
   */
  protected void cropHistory() {
    final int size = xValues.size();
    if (0 == size) return;
    final double max = xValues.get(size - 1);
    final double min = max - history;
    int start = 0;
    for (; start < size; start++) {
      if (xValues.get(start) > min) break;
    }
    if (0 < start) {
      IlvDoubleArray xCopy = xValues.copy();
      xCopy.remove(0, start);
      xCopy.trim();
      IlvDoubleArray yCopy = yValues.copy();
      yCopy.remove(0, start);
      yCopy.trim();
      setData(xCopy.data(), yCopy.data(), xCopy.size());
    }
  }

  /**
   * Zero or negative lengths are ignored.
   */
  public void setHistory(long length) {
    if (0 < length) {
      this.history = length;
      cropHistory();
    }
  }

  public void addData(double x, double y) {
    super.addData(x, y);
    cropHistory();
  }
}
