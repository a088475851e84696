/*
 * Computes the population variance and standard deviation of a data set, dividing by the count
 * rather than count minus one.
 */
package com.melsaro.diagnostics.common.util;

public class StdDev {

    double dataSet[] = null;
    double variance = 0;
    double stddev = 0;
    double avg = 0;

    public StdDev(double[] aDataSet) {
        double avg = 0;
        int cnt = 0;
        for (double anADataSet : aDataSet) {
            avg += anADataSet;
            ++cnt;
        }
        // The mean is computed here but not stored in the fields, unlike in the two-argument
        // constructor.
        compute(aDataSet, avg / cnt);
    }

    public StdDev(double[] aDataSet, double anAvg) {
        this.dataSet = aDataSet;
        this.avg = anAvg;
        compute(aDataSet, avg);
    }

    public void compute() {
        compute(dataSet, avg);
    }

    public void compute(final double[] data, double avg) {
        double varSum = 0;
        for (double aData : data) {
            double diff = aData - avg;
            varSum += Math.pow(diff, 2);
        }

        // For {2,4,4,4,5,5,7,9} with mean 5, varSum 32 gives variance 4 and deviation 2.
        this.variance = varSum / data.length;
        this.stddev = Math.sqrt(variance);
    }

    public double getVariance() {
        return variance;
    }

    public double getStdDeviation() {
        return stddev;
    }

}
