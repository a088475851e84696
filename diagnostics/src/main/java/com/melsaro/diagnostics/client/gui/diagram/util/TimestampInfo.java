package com.melsaro.diagnostics.client.gui.diagram.util;

import java.io.Serializable;

/**
 * A class helping you to time the performance of your diagram
 * code
 *
 */
public class TimestampInfo implements Serializable {

    static final long serialVersionUID = 7427571233742111243L;
   
    private long timeTimestamp = 0;
    private double time;
    private double max;
    /**
     * min starts at MAX_VALUE so the first sample always replaces it, and it keeps that value
     * until a sample arrives.
     */
    private double min = Double.MAX_VALUE;

    /**
     *
     * Returns the accumulated time, divided by 1000.
     */
    public double getTime() {
        return time;
    }


    /**
     *
     * Returns the maximum single sample, divided by 1000.
     */
    public double getMaxTime() {
        return max;
    }


    /**
     *
     * Returns the minimum single sample, divided by 1000.
     */
    public double getMinTime() {
        return min;
    }


    /**
     *
     *
     * Resets the accumulated time and starts it with the given sample.
     */
    public void timestamp( long timestamp ) {
        // Only the running total is reset. max and min keep their earlier values.
        timeTimestamp = 0;
        add(timestamp);
    }


    /**
     *
     *
     * Adds the given sample to the accumulated time and
     * updates the maximum and minimum.
     */
    public void add( long toAdd ) {
        // Samples are summed raw. time holds the running total divided by 1000, so 1500 plus 2500
        // gives 4.0.
        timeTimestamp += toAdd;
        time = timeTimestamp / 1000.0;

        // Each sample is divided by 1000 and truncated before comparing: 1999 gives 1, so max and
        // min are whole numbers.
        long msTime = (long)( toAdd / 1000.0 );

        if ( msTime > max ) {
            max = msTime;
        }

        if ( msTime < min ) {
            min = msTime;
        }
    }

}
