package com.melsaro.diagnostics.common.calc;

/** 
 * This class counts samples and calculates the sum, minimum value
 * and maximum value.
 * 
 */
public class MinMaxSum {
	/**
	 * Number of samples; never exceeds Integer.MAX_VALUE because every path that raises it checks
	 * first.
	 */
	protected int n = 0;
	protected long sum = 0;
	protected int min;
	protected int max;

	/**
	 * Starts min at Integer.MAX_VALUE and max at Integer.MIN_VALUE, so the first sample replaces
	 * both. Until then min() is greater than max().
	 */
	public MinMaxSum() {
		this(0, 0, Integer.MAX_VALUE, Integer.MIN_VALUE);
	}

	public MinMaxSum(int count, long sum, int min, int max) {
		this.n = count;
		this.sum = sum;
		this.min = min;
		this.max = max;
	}

	/**
	 * This creates the equivalent of inc samples with value zero.
	 * 
	 * @param inc the number of samples to add
	 * @throws SampleOverflowException
	 */
	public void incrementCount(int inc) throws SampleOverflowException {
		// The check is written as a subtraction so that it cannot overflow itself. A negative inc
		// always passes it.
		if (Integer.MAX_VALUE - n < inc) {
			throw new SampleOverflowException();
		}
		this.n += inc;
	}

	public void addSample(int val) throws OverflowException {
		if (n == Integer.MAX_VALUE) {
			throw new SampleOverflowException();
		}

		// Overflow is only possible when the sample and the sum share a sign. The guard therefore
		// checks only that case, against the distance to the long limit.
		if (0 < val) {
			if (0 < sum && Long.MAX_VALUE - sum < val) {
				throw new NumericOverflowException();
			}
		} else {
			if (0 > sum && Long.MIN_VALUE - sum > val) {
				throw new NumericOverflowException();
			}
		}

		// Nothing changes state until every check has passed, so a thrown exception leaves the
		// object untouched.
		n++;
		sum += val;
		if (val < min) {
			min = val;
		}
		if (val > max) {
			max = val;
		}
	}

	/**
	 * This method should be for administrative purposes only.  It has nothing
	 * to do with the n samples added thus far and can be used to push the
	 * sum up or down without changing the cardinality.
	 *
	 * @param val the value to add to the internal sum
	 * @throws OverflowException
	 */
	public void incrementSum(long val) throws OverflowException {
		if (0 < val) {
			if (0 < sum && Long.MAX_VALUE - sum < val) {
				throw new NumericOverflowException();
			}
		} else {
			if (0 > sum && Long.MIN_VALUE - sum > val) {
				throw new NumericOverflowException();
			}
		}

		sum += val;
	}

	/**
	 * This method adds the samples from the input object to
	 * this object's samples.
	 * 
	 * @param mms
	 * @throws OverflowException
	 */
	public void addSamples(MinMaxSum mms) throws OverflowException {
		// Both the count and the sum are checked before either one is changed, so a failed merge
		// changes nothing.
		if (Integer.MAX_VALUE - this.n < mms.n) {
			throw new SampleOverflowException();
		}

		if (0 < mms.sum) {
			if (0 < this.sum && Long.MAX_VALUE - this.sum < mms.sum) {
				throw new NumericOverflowException();
			}
		} else {
			if (0 > this.sum && Long.MIN_VALUE - this.sum > mms.sum) {
				throw new NumericOverflowException();
			}
		}

		this.n += mms.n;
		this.sum += mms.sum;
		// Merging an empty MinMaxSum built with the default constructor leaves min and max as they
		// were, because its sentinel values never win.
		if (mms.min < this.min) {
			this.min = mms.min;
		}
		if (mms.max > this.max) {
			this.max = mms.max;
		}
	}

	public int count() {
		return n;
	}

	public long sum() {
		return sum;
	}

	public int min() {
		return min;
	}

	public int max() {
		return max;
	}

	/**
	 * An empty set gives a mean of 0 rather than NaN.
	 */
	public double mean() {
		return n == 0 ? 0 : (double) sum() / n;
	}

	public void clear() {
		n = 0;
		sum = 0;
		min = Integer.MAX_VALUE;
		max = Integer.MIN_VALUE;
	}

	@Override
	public String toString() {
		return "count: " + count() + " min: " + min() + " max: " + max() + " sum: " + sum() + " mean: " + mean();
	}

	public class OverflowException extends Exception {
	}

	public class NumericOverflowException extends OverflowException {
		public NumericOverflowException() {
			super();
		}
	}

	public class SampleOverflowException extends OverflowException {
		public SampleOverflowException() {
			super();
		}
	}
}
