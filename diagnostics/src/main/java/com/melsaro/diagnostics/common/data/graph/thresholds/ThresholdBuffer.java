package com.melsaro.diagnostics.common.data.graph.thresholds;

import com.melsaro.diagnostics.common.data.graph.Metric;

/**
 * <p>A modifiable collection of thresholds per metric type that can be turned into a
 * {@code Threshold}.</p>
 *
 */
public class ThresholdBuffer extends MetricThresholdValues {

   private static final long serialVersionUID = 3373668533723013643L;

   public ThresholdBuffer() {
      super();
   }

   /**
    * <p>Stores the threshold type and values for a metric type.</p>
    *
    * @param theMetricType the metric type
    * @param theType       the threshold type
    * @param theValues     the threshold values
    */
   @Override
   public void put(final Metric.Type theMetricType, final Threshold.Type theType, 
                   final ThresholdValues theValues) {
      super.put(theMetricType, theType, theValues);
   }

   /**
    * <p>Removes the entry for a metric type.</p>
    *
    * @param theMetricType the metric type to remove
    */
   public final void remove(final Metric.Type theMetricType) {
      // Removes by the byte ordinal, the same key getIndexOf uses.
      super.remove((byte) theMetricType.ordinal());
   }

   /**
    * <p>Creates a {@code Threshold} from the buffered entries.</p>
    *
    * @return the created threshold
    */
   public final Threshold toThreshold() {
      // Copies nothing itself; whether later changes to the buffer affect the result depends on
      // the factory.
      return ThresholdFactory.createFromThresholds(this);
   }

}
