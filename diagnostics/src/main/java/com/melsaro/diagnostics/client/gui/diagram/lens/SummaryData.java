package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.api.ISummaryData;
import com.melsaro.diagnostics.common.util.StdDev;

import java.util.ArrayList;
import java.util.List;

/** <code>SummaryData</code> holds summary stats, such as the total number of
 *	<code>CallLink</code> s, the total of all call counts, and the lowest
 *	latency found.
 *
 */
public class SummaryData implements ISummaryData {

	private long minCallCount = Long.MAX_VALUE;
	/**
	 * Starts at 1, so the max count is never below 1.
	 */
	private long maxCallCount = 1;
	private long graphCountTotal = 0;
	private double minLatency = Double.MAX_VALUE;
	private double maxLatency = 0;
	private double graphLatencyTotal = 0;
	private long localCountTotal = 0;
	private List counts = new ArrayList();
	private List latencies = new ArrayList();
	private double[] countsArray = null;
	private double[] timesArray = null;

	/** Accessor method for the memberVariable minCallCount.
	 *	@return the lowest call count found.
	 */
	public long getMinCallCount() { return minCallCount; }
	
	/** Accessor method for the memberVariable minLatency.
	 *	@return the lowest latency found.
	 */
	public double getMinLatency() { return minLatency; }

	/** Accessor method for the memberVariable maxLatency.
	 *	@return the highest latency found.
	 */
	public double getMaxLatency() { return maxLatency; }

	/** Statistical object containing the relative deviation and std.
	 *	deviation.
	 *	@return new StdDev object using count data.
	 */
	public StdDev getCountStdDev() {
		_buildArrays();
		return new StdDev(countsArray, getMeanCount());
	}

    /** Statistical object containing the relative deviation and std.
	 *	deviation.
	 *	@return new StdDev object using latency data.
	 */
	public StdDev getTimeStdDev() {
		_buildArrays();
		return new StdDev(timesArray, getMeanTime());
	}


		/** Mean call count for <code>CallLink</code> s in this
		 *	<code>Diagram</code>.
		 *	@return the mean call count.
		 */
	public double getMeanCount() {
		// With no updates the divisor is 0, which gives NaN.
		return (double)graphCountTotal / (double)localCountTotal;
	}
	
	/** Mean latency for the <code>CallLink</code> s in this
	 *	<code>Diagram</code>.
	 *	@return the mean latency time.
	 */
	public double getMeanTime() {
		return graphLatencyTotal / (double)localCountTotal;
	}

    /** Called by GraphSummary.
	 *
	 */
	public void updateSummaryData(long count, double latency) {
		// Once either std-dev getter has built the arrays the data is frozen, and any later update
		// throws.
		if (countsArray != null || timesArray != null) {
			// data has already been dispensed. do not add any new data.
			throw new IllegalStateException();
		}

		if (count > maxCallCount) {
			maxCallCount = count;
		}
		if (count < minCallCount) {
			minCallCount = count;
		}
		counts.add(new Long(count));
		graphCountTotal += count;
		localCountTotal++;

		if (latency > maxLatency) {
			maxLatency = latency;
		}
		if (latency < minLatency) {
			minLatency = latency;
		}
		latencies.add(new Double(latency));
		graphLatencyTotal += latency;
	}

	private void _buildArrays() {
		// Built only once, so later statistics reuse the same snapshot.
		if (countsArray == null || timesArray == null) {
				countsArray = new double[counts.size()];
				timesArray = new double[latencies.size()];
				for (int z = 0; z < countsArray.length; z++) {
					countsArray[z] = ((Long)counts.get(z)).longValue();
					timesArray[z] = ((Double)latencies.get(z)).doubleValue();
				}
		 }
	}
	public String toString() {
		return "graph count: " + graphCountTotal + ", local count: " +
			localCountTotal + ", graph latency total: " + graphLatencyTotal;
	}
}
