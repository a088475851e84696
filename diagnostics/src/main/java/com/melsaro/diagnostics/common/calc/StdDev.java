package com.melsaro.diagnostics.common.calc;

import java.util.Random;

/**
 * Adds a running sum of squares to MinMaxSum, so a standard deviation can be found without keeping
 * the samples.
 */
public class StdDev extends MinMaxSum {
  private double sumTimesSquared;

  public StdDev() {
    super();
  }

  public StdDev(int initialMin, int initialMax) {
    super(0, 0, initialMin, initialMax);
  }

  public StdDev(int count, long sum, int min, int max, double sumTimesSquared) {
    super(count, sum, min, max);
    this.sumTimesSquared = sumTimesSquared;

  }

  public void addSample(int val) throws OverflowException {
    super.addSample(val);
    // The square is taken in double. An int square would overflow for values above about 46341.
    sumTimesSquared += val * (double) val;

  }

  /**
   * Takes a StdDev, not a MinMaxSum, so the sum of squares is merged along with the count and the
   * sum.
   */
  public void addSamples(StdDev sd) throws OverflowException {
    super.addSamples(sd);
    sumTimesSquared += sd.sumTimesSquared;

  }

  /**
   * Leaves the sum of squares unchanged, so stdev() no longer matches the samples after this is
   * called.
   */
  public void incrementSum(long val) throws OverflowException {
    super.incrementSum(val);

  }

  /**
   * This method has the potential for some numeric errors, but the method that
   * is technically correct could sometimes run into numeric overflow errors.
   * This method might generate errors of lesser magnitude, but is can be run
   * many more data values without experiencing numeric overflow errors. This
   * method tends to work best when variability in the data set is low, the data
   * has a fairly even distribution, and the number of observation is
   * sufficiently large.
   */
  public double stdev() {
    double mean = mean();

    // Expands sum((x - mean)^2) as sumSq - 2*mean*sum + n*mean^2. Example: for samples 1 and 3,
    // this is (10 - 16 + 8) / 2 = 1, so the result is 1. With n == 0 the result is NaN.
    return Math.sqrt((this.sumTimesSquared - 2.0 * mean * sum() + mean * mean * n) / n);
  }

  public double getSumTimesSquared() {
    return sumTimesSquared;
  }

  public void clear() {
    super.clear();
    this.sumTimesSquared = 0.0;
  }

  public String toString() {
    return super.toString() + "\tstdev: " + stdev();
  }

  public static void main(String args[]) {
    int NUM_DATA_VALUES = 10000;

    Random rndmgen = new Random();
    int vals[] = new int[NUM_DATA_VALUES];

    StdDev stdDev = new StdDev();

    for (int i = 0; i < vals.length; i++) {
      vals[i] = 20000000 + rndmgen.nextInt(5000000);
    }

    for (int val : vals) {
      System.out.println(val);

      try {
        stdDev.addSample(val);
      } catch (OverflowException ofe) {
        ofe.printStackTrace();
        break;
      }
    }

    System.out.println(stdDev);

    stdDev.clear();

    long endTime = System.currentTimeMillis() + 10000;

    while (System.currentTimeMillis() < endTime) {
      try {
    	  stdDev.addSample(20000000 + rndmgen.nextInt(5000000));
      } catch (OverflowException ofe) {
        ofe.printStackTrace();
      }
    }

    // Samples added per millisecond over the ten-second run. The division is done in long
    // arithmetic, so the result is truncated.
    System.out.println(stdDev.count() / (System.currentTimeMillis() - (endTime - 10000)) + " stdevs/ms");
  }

}
