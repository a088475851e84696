/*
 * Holds a fixed pair of start and end times, which toString reads as epoch milliseconds, and
 * answers duration and ordering questions about them. TIME_NOT_SPECIFIED (-1) marks an unset
 * bound, but only getDuration checks for it; contains, isBefore and isAfter compare the raw
 * values. equals and hashCode both use the two times, so intervals can serve as map or set keys.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import java.util.Date;

public class TimeInterval {

    public static final long TIME_NOT_SPECIFIED = -1;

    private final long startTime;
    private final long endTime;

    //------------------------------------------------------------------------------------------------------------

    public TimeInterval(long startTime, long endTime) {

        this.startTime = startTime;
        this.endTime = endTime;
    }

    //------------------------------------------------------------------------------------------------------------

    public long getStartTime() {

        return startTime;
    }

    public long getEndTime() {

        return endTime;
    }

    public long getDuration() {

        // Either bound at -1 gives 0 instead of a meaningless difference: start 1000 and end 4000
        // give 3000, but start -1 and end 4000 give 0.
        if (TIME_NOT_SPECIFIED != startTime && TIME_NOT_SPECIFIED != endTime) {

            return endTime - startTime;

        }

        return 0;
    }

    //------------------------------------------------------------------------------------------------------------

    public boolean contains(TimeInterval other) {

        if (null == other) {

            return false;

        }

        // equality shouldn't count as containment
        if (startTime == other.startTime && endTime == other.endTime) {
            return false;
        }
        else if (startTime <= other.startTime && endTime >= other.endTime) {

            return true;


        }

        return false;
    }

    //------------------------------------------------------------------------------------------------------------

    public boolean isBefore(TimeInterval other) {

        if (null == other) {

            return false;

        }

        // Strict comparison: [0,5] is not before [5,9], because both include the instant 5.
        return endTime < other.startTime;
    }

    //------------------------------------------------------------------------------------------------------------

    public boolean isAfter(TimeInterval other) {

        if (null == other) {

            return false;

        }

        // Strict as in isBefore, so an interval that starts exactly at the other's end is not
        // after it.
        return startTime > other.endTime;
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "TimeInterval{" +
                "startTime=" + startTime + " (" + new Date(startTime) + ") " +
                ", endTime=" + endTime + " (" + new Date(endTime) + ") " +
                '}';
    }

    //------------------------------------------------------------------------------------------------------------

    /**
     * Indicates whether some other object is &quot;equal to&quot; this one.
     *
     * @param o the object with which to compare.
     * @return <code>true</code> if this object is the same as the obj
     *         argument; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {

            return true;

        }

        if (!(o instanceof TimeInterval)) {

            return false;

        }

        TimeInterval timeInterval = (TimeInterval) o;

        if (endTime != timeInterval.endTime) {

            return false;

        }

        if (startTime != timeInterval.startTime) {

            return false;

        }

        return true;
    }


    //------------------------------------------------------------------------------------------------------------

    /**
     * Returns a hash code value for the object.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {

        // Folds the high and low 32 bits of each long together, as Long.hashCode does. Start and
        // end are then combined with multiplier 29, so swapped bounds usually hash differently.
        int result = (int) (startTime ^ (startTime >>> 32));
        result = (29 * result) + ((int) (endTime ^ (endTime >>> 32)));

        return result;
    }

    //------------------------------------------------------------------------------------------------------------
}
