/*
 * Describes one time-bucket granularity: a calendar unit (minute, hour, month or year) and a count
 * of units, plus rollup and persistence settings. Bucket boundaries are computed in GMT on a
 * US-locale calendar cloned from a shared template. Minute and hour units use plain modulo
 * arithmetic, while months, years and the 168-hour week use calendar arithmetic.
 * getDurationStartTime aligns a timestamp to the start of its bucket, and repeated calls with
 * offset 1 walk forward one bucket at a time, which getNumberOfBucketsInTimeRange uses to count
 * buckets. Instances are written by write and read back by the DataIn constructor in the same
 * field order, and they compare equal by name alone.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GranularityData implements IGranularityData, Comparable<GranularityData>, Serializable {
    /**
     * Catch-all granularity named "max" with a Long.MAX_VALUE duration and unit -1. Because -1
     * matches none of the unit cases, getMinDuration and getMaxDuration throw for it, and
     * compareTo called on it returns 0.
     */
    public static final IGranularityData Entire = new GranularityData("max", 0, 1, Long.MAX_VALUE, 0, false, -1, -1, false,
            -1);
    static final long serialVersionUID = 7823560673858606875L;
    private final int index;
    private final String name;
    private final long duration;
    private final long trendResolution;
    private final int numOnlineBuckets;
    private final boolean hasRolling;
    protected final int numUnits, unit;
    /**
     * Transient and never emitted by write(), so the stream constructor resets it to -1.
     */
    protected final transient int retention;
    protected final boolean persist;
    /**
     * Transient, not emitted by write() and ignored by equals; it starts at 0 in every instance
     * until the setter is called.
     */
    private transient long lastModifiedBucketStartTime = 0;

    /**
     * Only duration and trendResolution are range-checked (negative values throw
     * IllegalArgumentException); unit, numUnits and the other values are stored unchecked.
     */
    public GranularityData(String name, int index, int numOnlineBuckets, long duration, long trendResolution, boolean hasRolling,
            int numUnits, int unit, boolean persist, int retention) {
        if (0 > duration) {
            throw new IllegalArgumentException("duration must be greater than or equal to zero");
        }
        if (0 > trendResolution) {
            throw new IllegalArgumentException("trendResolution must be greater than or equal to zero");
        }
        this.name = name;
        this.index = index;
        this.numOnlineBuckets = numOnlineBuckets;
        this.duration = duration;
        this.unit = unit;
        this.numUnits = numUnits;
        this.trendResolution = trendResolution;
        this.hasRolling = hasRolling;
        this.persist = persist;
        this.retention = retention;
    }

    /**
     * Reads fields in exactly the order write() emits them, so any reordering on one side must be
     * mirrored on the other. Retention is not in the stream and becomes -1.
     */
    public GranularityData(IWritable.DataIn input) throws IOException {
        input.readAndCheckVersion(this);
        name = input.readUTF();
        index = input.readInt();
        duration = input.readLong();
        unit = input.readInt();
        numUnits = input.readInt();
        trendResolution = input.readLong();
        // write() emits numOnlineBuckets as a long.
        numOnlineBuckets = (int) input.readLong();
        hasRolling = input.readBoolean();
        persist = input.readBoolean();
        retention = -1;
    }

    public Class getWritableClass() {
        return this.getClass();
    }

    public void write(IWritable.DataOut output) throws IOException {
        output.writeCycloneVersion(1);
        output.writeUTF(name, "name");
        output.writeInt(index, "index");
        output.writeLong(duration, "duration");
        output.writeInt(unit, "unit");
        output.writeInt(numUnits, "numUnits");
        output.writeLong(trendResolution, "trendResolution");
        output.writeLong(numOnlineBuckets, "numOnlineBuckets");
        output.writeBoolean(hasRolling, "hasRolling");
        output.writeBoolean(persist, "persist");
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getNumOnlineBuckets() {
        return numOnlineBuckets;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getTrendResolution() {
        return this.trendResolution;
    }

    public boolean getHasRolling() {
        return this.hasRolling;
    }

    public boolean getPersist() {
        return this.persist;
    }

    public int getRetention() {
        return this.retention;
    }

    /**
     * Equality uses only the name and accepts any IGranularityData. Two granularities with the
     * same name but different units or counts are therefore equal. hashCode hashes the same name,
     * so hashed collections stay consistent with equals.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof IGranularityData)) {
            return false;
        }

        IGranularityData granularityData = (IGranularityData) o;

        if (name != null ? !name.equals(granularityData.getName()) : granularityData.getName() != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return (name != null ? name.hashCode() : 0);
    }

    public String toString() {
        return this.getName();
    }

    /**
     * Minute and hour buckets have a fixed length: unit MINUTE with numUnits 5 gives 5 * 60,000 =
     * 300,000 ms for any startTime. Month and year lengths depend on where the bucket falls, so
     * they are measured on the calendar.
     */
    public long getDuration(long startTime) {
        long part = 60L * 60 * 1000L;
        long minute = 60 * 1000L;
        switch (this.unit) {
        case Calendar.MINUTE:
            return this.numUnits * minute;
        case Calendar.HOUR_OF_DAY:
            return this.numUnits * part;
        default:
            return getDurationUsingCalendar(startTime);
        }
    }

    /**
     * Aligns startTime to the start of its calendar bucket, adds numUnits units and subtracts the
     * two instants. A one-month bucket covering February therefore measures 28 or 29 days.
     */
    public long getDurationUsingCalendar(long startTime) {
        Calendar minorCal = getRealStartTime(this.unit, this.numUnits, startTime);

        long minorStart = minorCal.getTimeInMillis();
        minorCal.add(this.unit, this.numUnits);
        return (minorCal.getTimeInMillis() - minorStart);
    }

    /**
     * Returns a fixed bound per unit that does not depend on numUnits: one hour for minutes, one
     * day for hours, 28 days for months and 365 days for years. Any other unit throws
     * IllegalStateException.
     */
    public long getMinDuration() {
        long part = 60L * 60 * 1000L;
        long minute = 60 * 1000L;

        switch (this.unit) {
        case Calendar.MINUTE:
            return 60 * minute;
        case Calendar.HOUR_OF_DAY:
            return 24 * part;
        case Calendar.MONTH:
            return 28 * 24 * part;
        case Calendar.YEAR:
            return 365 * 24 * part;
        default:
            throw new IllegalStateException("unknown unit: " + unit);
        }
    }

    /**
     * Upper counterpart of getMinDuration, also independent of numUnits: 31 days for months and
     * 366 days for years. Any other unit throws IllegalStateException.
     */
    public long getMaxDuration() {
        long part = 60L * 60 * 1000L;
        long minute = 60 * 1000L;

        switch (this.unit) {
        case Calendar.MINUTE:
            return 60 * minute;
        case Calendar.HOUR_OF_DAY:
            return 24 * part;
        case Calendar.MONTH:
            return 31 * 24 * part;
        case Calendar.YEAR:
            return 366 * 24 * part;
        default:
            throw new IllegalStateException("unknown unit: " + unit);
        }
    }

    public long getDurationStartTime(long startTime) {
        return this.getDurationStartTime(startTime, 0);
    }

    /**
     * Minute buckets, and hour buckets other than the 168-hour week, are aligned to multiples of
     * the duration counted from epoch 0. Example with 5-minute buckets: startTime 3,720,000 gives
     * 3,720,000 - 3,720,000 % 300,000 = 3,600,000; offset 1 gives 3,900,000 and offset -1 gives
     * 3,300,000. The week goes through the calendar so that it starts on a Sunday.
     */
    public long getDurationStartTime(long startTime, int offset) {
        if ((this.unit == Calendar.MINUTE) || ((this.unit == Calendar.HOUR_OF_DAY) && (this.numUnits != 168))) {
            long duration = getDuration(startTime);
            return ((startTime - startTime % duration) + duration * offset);
        }
        return getDurationStartTimeUsingCalendar(startTime, offset);
    }

    /**
     * Aligns with getRealStartTime and then moves offset whole buckets by adding numUnits * offset
     * units. For a 3-month bucket, offset 2 moves forward six months.
     */
    public long getDurationStartTimeUsingCalendar(long startTime, int offset) {
        Calendar calendar = getRealStartTime(this.unit, this.numUnits, startTime);

        if (offset != 0) {
            calendar.add(this.unit, this.getNumUnits() * offset);
        }
        return calendar.getTimeInMillis();
    }

    public int getNumUnits() {
        return this.numUnits;
    }

    public int getUnit() {
        return this.unit;
    }

    /**
     * Compares by calendar unit first, then by the number of units.
     */
    public int compareTo(GranularityData other) {
        return this.compareTo(other.numUnits, other.unit);
    }

    /**
     * Here duration is a count of units. Units rank YEAR above MONTH above HOUR_OF_DAY above
     * MINUTE, and only equal units fall through to comparing counts, so 1 month against 48 hours
     * returns 1. If this unit is none of the four, the result is 0. An unrecognized other unit
     * lands in the default branch and is compared by count.
     */
    public int compareTo(int duration, int units) {
        int returnVal = 0;
        switch (this.unit) {
        case Calendar.YEAR:
            switch (units) {
            case Calendar.MINUTE:
            case Calendar.HOUR_OF_DAY:
            case Calendar.MONTH:
                returnVal = 1;
                break;
            default:
                if (this.numUnits > duration)
                    returnVal = 1;
                else if (this.numUnits < duration)
                    returnVal = -1;
                else
                    returnVal = 0;
                break;
            }

            break;
        case Calendar.MONTH:
            switch (units) {
            case Calendar.HOUR_OF_DAY:
            case Calendar.MINUTE:
                returnVal = 1;
                break;
            case Calendar.YEAR:
                returnVal = -1;
                break;
            default:
                if (this.numUnits > duration)
                    returnVal = 1;
                else if (this.numUnits < duration)
                    returnVal = -1;
                else
                    returnVal = 0;
                break;
            }

            break;

        case Calendar.HOUR_OF_DAY:
            switch (units) {
            case Calendar.MINUTE:
                returnVal = 1;
                break;
            case Calendar.YEAR:
            case Calendar.MONTH:
                returnVal = -1;
                break;
            default:
                if (this.numUnits > duration)
                    returnVal = 1;
                else if (this.numUnits < duration)
                    returnVal = -1;
                else
                    returnVal = 0;
                break;
            }

            break;
        case Calendar.MINUTE:
            switch (units) {
            case Calendar.YEAR:
            case Calendar.MONTH:
            case Calendar.HOUR_OF_DAY:
                returnVal = -1;
                break;
            default:
                if (this.numUnits > duration)
                    returnVal = 1;
                else if (this.numUnits < duration)
                    returnVal = -1;
                else
                    returnVal = 0;
                break;
            }

        }
        return returnVal;
    }

    /**
     * Maps "m", "h", "M" and "Y" to minute, hour, month and year, so the case of m versus M
     * matters. Any other string yields MINUTE, and null throws NullPointerException.
     */
    public static int getCalendarUnits(String durationUnitString) {
        int durationUnit = Calendar.MINUTE;
        if (durationUnitString.equals("m")) {
            durationUnit = Calendar.MINUTE;
        } else if (durationUnitString.equals("h")) {
            durationUnit = Calendar.HOUR_OF_DAY;
        } else if (durationUnitString.equals("M")) {
            durationUnit = Calendar.MONTH;
        } else if (durationUnitString.equals("Y")) {
            durationUnit = Calendar.YEAR;
        }

        return durationUnit;
    }

    /**
     * Hands out a clone, so callers can change the calendar freely without touching the shared GMT
     * template.
     */
    public static Calendar getServerCalendar() {
        return (Calendar) calendarTemplate.clone();
    }

    /**
     * get the start time of the bucket of the given unit and length that contains the timestamp
     */
    public static Calendar getRealStartTime(int units, int length, long timestamp) {
        // Starting from epoch 0 in GMT means every field not set below keeps its epoch value, so
        // month and year buckets begin at midnight on day 1.
        Calendar realMinor = getServerCalendar();
        realMinor.setTimeInMillis(0L);
        // to get the start dates of the minor increments we use the property that one can set any
        // of the
        // time proprties to arbitrary valid values and rely on the calendar class to correct the
        // lower levels
        // this also helps in adjusting the minor to be in phase with the minors when there is a
        // change in major.
        boolean isMonthsYears = false;
        long fixedDuration = 0;
        // Units other than the four listed leave fixedDuration at 0, so the division in the
        // minute/hour branch throws ArithmeticException.
        switch (units) {
        case Calendar.YEAR:
        case Calendar.MONTH:
            isMonthsYears = true;
            break;
        case Calendar.HOUR_OF_DAY:
            fixedDuration = 60L * 60 * 1000L * length;
            break;
        case Calendar.MINUTE:
            fixedDuration = 60 * 1000L * length;
            break;
        }
        if (isMonthsYears) {
            // months and years
            Calendar temp = getServerCalendar();
            temp.setTimeInMillis(timestamp);
            // only real start times that are multiples of the numUnits in number
            realMinor.set(Calendar.YEAR, temp.get(Calendar.YEAR));

            // Steps back to the nearest year divisible by length. For example, with length 5 and a
            // year whose remainder by 5 is 3, it moves back three years.
            if (units == Calendar.YEAR)
                realMinor.add(Calendar.YEAR, -1 * (temp.get(Calendar.YEAR) % length));
            if (units == Calendar.MONTH) {
                // ++ also take the month into consideration if we have months
                realMinor.set(Calendar.MONTH, temp.get(Calendar.MONTH));
                // Months are zero-based. With length 3 and a timestamp in May (month 4), it moves
                // back 4 % 3 = 1 to April, giving buckets that start in January, April, July and
                // October.
                realMinor.add(Calendar.MONTH, -1 * (temp.get(Calendar.MONTH) % length));
            }
        } else {
            if (units == Calendar.HOUR_OF_DAY && length == 168) {
                // week long duration: align realMinor to a sunday
                realMinor.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                // With the US week, setting SUNDAY moves to the Sunday before the epoch, so one
                // week is added to land on the first Sunday after it.
                realMinor.add(Calendar.WEEK_OF_YEAR, 1);
            }
            // Adds the whole number of buckets elapsed since epoch 0. When the base was first
            // moved forward to a Sunday this can overshoot, and the check below steps back one
            // bucket so the result does not exceed timestamp.
            realMinor.add(units, length * (int) (timestamp / (fixedDuration)));
            if (realMinor.getTimeInMillis() > timestamp) {
                realMinor.add(units, -1 * length);
            }
        }
        return realMinor;
    }

    /**
     * Shared GMT, US-locale template; it is only handed out through clone() after the static block
     * has set its time zone.
     */
    private static final Calendar calendarTemplate = Calendar.getInstance(Locale.US);
    static {
        calendarTemplate.setTimeZone(TimeZone.getTimeZone("GMT"));
    };

    public void setLastModifiedBucketStartTime(long lastModifiedBucketStartTime) {
        this.lastModifiedBucketStartTime = lastModifiedBucketStartTime;
    }

    public long getLastModifiedBucketStartTime() {
        return lastModifiedBucketStartTime;
    }

    /**
     * Always counts at least one bucket, even when the range is empty or reversed. Example with
     * 5-minute buckets, start 0 and end 600,000: it counts the bucket at 0, moves to 300,000
     * (still below end) and counts it, then moves to 600,000 and stops, returning 2. An end
     * exactly on a boundary adds no bucket.
     */
    public int getNumberOfBucketsInTimeRange(QueryTimeRange timeRange) {
        int bucketCount = 0;
        long bucketStart = this.getDurationStartTime(timeRange.getStartTime());
        do {
            bucketCount++;
            bucketStart = this.getDurationStartTime(bucketStart, 1);
        } while (timeRange.getEndTime() > bucketStart);
        return bucketCount;
    }
}
