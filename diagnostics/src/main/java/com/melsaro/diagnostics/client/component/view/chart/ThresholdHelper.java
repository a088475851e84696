package com.melsaro.diagnostics.client.component.view.chart;

import com.melsaro.diagnostics.common.data.graph.Metric;

class ThresholdHelper {

  /**
   * Static methods only; never instantiated.
   */
  private ThresholdHelper(){
    
  }
  
  /**
   * @param metric
   * @return True if the metric is able to display thresholds
   */
  static boolean isThresholdable(Metric metric) {
    // Only AVERAGE metrics support thresholds; a null metric throws NullPointerException.
    if (metric.type.equals(Metric.Type.AVERAGE)) return true;
    return false;
  }
}
