package com.melsaro.diagnostics.common.modules.baseline;

public class WindowBaseline implements Baseline
{
	// This only applies to 3 standard deviations
	private static final int SLEEVE = 3;

	/**
	 * Smoothing weight for the exponential moving average and the mean of squares.
	 */
	private static final double ALPHA = 0.2;

	private static final int WINDOW_SIZE = 10;
	/**
	 * Holds the last 10 breach flags, used to speed up adaptation when breaches are frequent.
	 */
	private final EventWindow eventWindow = new BetterEventWindow( WINDOW_SIZE );
	private double alpha = ALPHA;

	private double[] window = new double[WINDOW_SIZE];
	private int pos = 0;

    /**
     * Current average
     */
    private double avg;

    /**
     * Current sum of squares
     */
    private double sos;

	private double eventWindowSum = 0;
	private boolean withinRange = true;
	private boolean initializing = true;

    /**
     * add new term to sum and return if it is out of baseline
     * @param thisTime new response time
     * @return true<br/><b>*</b> if this response time is within baseline; false if this response time is not within baseline.
     */
    public boolean add(double thisTime)
    {
		// NaN samples are ignored and the previous answer is repeated.
		if (Double.isNaN(thisTime))
			return withinRange;

		// The first 10 samples only fill the window and are always reported within range; the mean
		// and mean of squares are then seeded from them.
		if ( initializing )
		{
			window[pos] = thisTime;
			++pos;
			if ( pos >= WINDOW_SIZE )
			{
				initializing = false;
				withinRange = true;
				avg = average( window );
				sos = sumOfSquares( window ) / WINDOW_SIZE;
			}
		}
		else
		{
			withinRange = isWithinRange(thisTime);
		}
		return withinRange;
	}

    /**
	 * Check if this data point is in line with the base line
	 * @param thisTime current response time
	 * @return true if this data point is within range
	 */
    private boolean isWithinRange(double thisTime)
    {
    	double cAvg = avg;
		double cSos = sos;

		// Standard deviation as sqrt(E[x^2] - mean^2); for samples 2 and 4 that is sqrt(10 - 9) =
		// 1.
		double std = Math.sqrt(cSos - cAvg*cAvg);
		// A sample is a breach when it lies more than SLEEVE (3) standard deviations from the
		// mean.
		int exception = ( thisTime < cAvg - std*SLEEVE || thisTime > cAvg + std*SLEEVE ) ? 1 : 0;
		int out = eventWindow.addLast(exception);
		// Keeps a running count of breaches among the last 10 samples without rescanning the
		// window.
		eventWindowSum += exception - out;

		alpha = ALPHA;

		// The max keeps alpha from getting too small and ignoring new input.
		alpha = Math.max( ALPHA, Math.pow( alpha, (11.-eventWindowSum)/(eventWindowSum+1.) ) );
		if ( exception==1 )
		{
			// Large outliers get a much smaller weight; 5 standard deviations away gives 0.2^3 =
			// 0.008. The exponent is capped at 30.
			alpha = Math.pow( alpha, Math.min(30, Math.abs(thisTime-cAvg)/std - 2) );
		}
		// Mean and mean of squares are updated after the check, so the sample never counts toward
		// its own test.
		avg = alpha*thisTime + (1.-alpha)*cAvg;
		sos = alpha*(thisTime*thisTime) + (1.-alpha)*cSos;
		return exception != 1;
    }

    public String toString()
    {
    	String s = String.valueOf( withinRange );
    	s += " [avg=" + avg + ", sos=" + sos + ", alpha=" + alpha + ", eventWindowSum=" + eventWindowSum + "]";
    	s += eventWindow.toString();
    	s += "\n";
    	return s;
    }

	/**
	 * average as a basic average, used to initialize avg
	 * @param list source list
	 * @return the avrage of the values in list
	 */
	public static double average(double[] list)
	{
		double sum = 0;
        for (double aList : list) {
            sum += aList;
        }
		// An empty array gives NaN, because 0/0 is NaN.
		return sum / list.length;
	}

	/**
     * sumOfSquares as a basic sum of squares, used to initialize sos
     * @param list source list
     * @return sum of squares, as a basic sum of squares: sum(x^2) for all values of x
     */
     protected static double sumOfSquares(double[] list)
     {
         double res = 0;
         for (double aList : list) {
             res += aList * aList;
         }
         return res;
     }

}
