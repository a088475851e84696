package com.melsaro.diagnostics.client.feature.memoryUsage;

import com.melsaro.diagnostics.client.datasource.DataSource;

import java.io.IOException;

/**
 * Polls the data source on its own thread until the panel's stop (or a later start) replaces the
 * panel's update thread.
 */
class HeapUpdator implements Runnable {

  private final JVMHeapPanel jvmHeapPanel;
  private final DataSource control;

  public HeapUpdator(JVMHeapPanel jvmHeapPanel, DataSource control) {
    this.jvmHeapPanel = jvmHeapPanel;
    this.control = control;
  }

  public void run() {
    while (jvmHeapPanel.updateThread == Thread.currentThread()) {
      updateHeapInfo();
      try {
        // The interval is re-read on every pass, and an interrupt from the sample-rate combo only
        // cuts the current sleep short.
        Thread.sleep(jvmHeapPanel.updateInterval);
      } catch (InterruptedException ie) {
        // Ignore
      }
    }
  }

  public void updateHeapInfo() {
    try {
      control.fetchMemoryUsage();
      control.fetchLayerTrend();
      control.fetchMetrics();
    } catch (IOException e) {
      // Ignore
    }
  }

}
