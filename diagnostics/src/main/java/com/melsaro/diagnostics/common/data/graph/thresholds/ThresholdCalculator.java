package com.melsaro.diagnostics.common.data.graph.thresholds;

/**
 * NaN marks a statistic that is missing; getRecommendedThreshold falls back according to which
 * ones are present.
 */
public class ThresholdCalculator {

   private final double average;
   private final double min;
   private final double max;
   private final double stdDev;

   /**
    * This class performs various calculations based off of the threshold data.
    * 
    * @param average of all values
    * @param min value
    * @param max value
    * @param stdDev - standard deviation
    */
   public ThresholdCalculator(final double average, final double min, final double max,
                              final double stdDev) {
      this.average = average;
      this.min = min;
      this.max = max;
      this.stdDev = stdDev;
   }

   /**
    * Returns a recommended threshold value based on the provided percent confidence value.
    * 
    * @param confidence - percent confidence value
    * @return recommended threshold
    */
   public double getRecommendedThreshold(final double confidence) {
      double threshold = 0.0;

      // When average, min and max are equal the data is constant, so max is returned whatever the
      // confidence.
      if (hasAverage() && hasMin() && hasMax() && average == max && average == min) {
         return max * 1.0;
      } else if (hasAverage() && hasStdDev()) {
         final double multiplier = getMultiplier(confidence);
         // Average plus scaled deviation, e.g. average 100, stdDev 10, confidence 95 gives 100 +
         // 10*1.96 = 119.6.
         threshold = average + (stdDev * multiplier);
      } else if (hasMax()) {
         // Without a deviation, max is scaled by confidence, e.g. max 200 at 90 gives 180; an
         // average above that wins instead.
         threshold = max * (confidence / 100d);
         if (hasAverage() && average > threshold) {
            return average * 1.0;
         }
      } else {
         // NaN tells callers no recommendation exists; they must test with Double.isNaN.
         threshold = Double.NaN; // no way to get a recommended threshold
      }

      return threshold;
   }

   /**
    * Returns whether the average is not equal to NaN.
    */
   private boolean hasAverage() {
      return !Double.isNaN(average);
   }

   /**
    * Returns whether the minimum is not equal to NaN.
    */
   private boolean hasMin() {
      return !Double.isNaN(min);
   }

   /**
    * Returns whether the maximum is not equal to NaN.
    */
   private boolean hasMax() {
      return !Double.isNaN(max);
   }

   /**
    * Returns whether the standard deviation is not equal to NaN.
    */
   private boolean hasStdDev() {
      return !Double.isNaN(stdDev);
   }

   /**
    * Returns the standard deviation multiplier for the given confidence value.
    */
   private double getMultiplier(final double confidence) {
      // Steps are inclusive upper bounds checked in rising order, so a value on a boundary takes
      // the smaller multiplier, e.g. 95 gives 1.96.
      if (confidence <= 50) {
         return 0.6745;
      }

      if (confidence <= 68.27) {
         return 1.0;
      }

      if (confidence <= 75) {
         return 1.15;
      }

      if (confidence <= 80) {
         return 1.281;
      }

      if (confidence <= 90) {
         return 1.65;
      }

      if (confidence <= 95) {
         return 1.96;
      }

      if (confidence <= 95.45) {
         return 2.0;
      }

      if (confidence <= 99) {
         return 2.58;
      }

      if (confidence <= 99.73) {
         return 3.0;
      }

      if (confidence <= 99.9) {
         return 3.29;
      }

      if (confidence <= 100) {
         return 4.0;
      }

      // Beyond 100 the multiplier grows linearly, e.g. 150 gives 6.0; values 100 or below never
      // reach this line.
      return (confidence / 100d) * 4.0;
   }

}
