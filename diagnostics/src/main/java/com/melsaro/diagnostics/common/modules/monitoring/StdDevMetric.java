/*
 * Keeps a running mean and sum of squared deviations with Welford's online method, so each sample
 * updates them in constant time without being stored; getValue derives the sample standard
 * deviation from them.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.util.Random;

public class StdDevMetric extends AbstractMonitorMetric {
	private int n = 0;
	private double mean = 0.0;
	private double stdev = 0.0;
	
	public StdDevMetric(String name, String type, String description) {
		super(name, type, description);
	}
	
	@Override
    public String toString() {
	    return (Double.toString(stdev) + " " + name + " " + type);
    }

	/**
	 * The stdev field holds the sum of squared deviations: samples 2 then 4 give mean 2 and sum 0,
	 * then mean 3 and sum (4-2)*(4-3)=2, so getValue returns sqrt(2/1).
	 */
	public double adjust(double val) {
		final double oldmean = mean;
		n++;
		mean = mean + ((val - mean) / n);
		stdev = stdev + ((val - oldmean) * (val - mean));
		return stdev;
	}
	
	public Number getValue() {
		return Math.sqrt(stdev / (n - 1));
	}
	
	public double getMean() {
		return mean;
	}

	@Override
	public void clear() {
		n = 0;
		mean = stdev = 0;
	}
	
	public static void main(String[] args) {
		Random random = new Random();
		int[] vals = new int[10000];
		StdDevMetric stdDev = new StdDevMetric("test std dev", "stdev", "");
		for (int i = 0; i < vals.length; i++) {
			vals[i] = random.nextInt();
		}
		for (int val : vals) {
			System.out.println(val);
			stdDev.adjust(val);
		}
		System.out.println("stddev: " + stdDev.getValue());
		System.out.println("mean: " + stdDev.getMean());
	}

}
