/*
 * Pairs a granularity with an optional time interval so the pair can be compared and hashed as one
 * value: equals and hashCode combine both parts, and toString renders them with the default
 * date-time format. The constructor rejects an interval in which exactly one of start and end is
 * -1, the value these methods treat as no bound.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;

import java.text.DateFormat;
import java.util.Date;

public class GranularityBasedTimeInterval {

    private final IGranularityData granularity;

    private final TimeInterval timeInterval;

    public GranularityBasedTimeInterval(final IGranularityData granularity) {
        // No interval is stored as a null TimeInterval, which equals, hashCode and toString each
        // allow.
        this(granularity, null);
    }

    public GranularityBasedTimeInterval(
        final IGranularityData granularity,
        final TimeInterval timeInterval
    ) {
        // Start and end must both be set or both be -1; for example start 1000 with end -1 throws,
        // while -1 and -1 is accepted. A null interval skips the check.
        if (null != timeInterval) {
            final long startTime = timeInterval.getStartTime();
            final long endTime = timeInterval.getEndTime();
            if (startTime == -1 && endTime != -1) {
                throw new IllegalArgumentException(
                    "End time provided without a start time --"
                        + " startTime = " + startTime
                        + ", endTime = " + endTime);
            }
            if (startTime != -1 && endTime == -1) {
                throw new IllegalArgumentException
                    ("Start time provided without an end time --"
                        + " startTime = " + startTime
                        + ", endTime = " + endTime);
            }
        }

        this.granularity = granularity;
        this.timeInterval = timeInterval;
    }

    public IGranularityData getGranularity() {
        return granularity;
    }

    public TimeInterval getInterval() {
        return timeInterval;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class, which keeps equals symmetric.
        if ((o == null) || getClass() != o.getClass()) {
            return false;
        }

        final GranularityBasedTimeInterval granularityBasedTimeInterval =
            (GranularityBasedTimeInterval) o;

        // Granularities compare through their own equals; for DummyGranularityData that means
        // duration alone.
        if (!granularity.equals(granularityBasedTimeInterval.granularity)) {
            return false;
        }
        if (timeInterval != null ? !timeInterval.equals(granularityBasedTimeInterval.timeInterval)
            : granularityBasedTimeInterval.timeInterval != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = granularity.hashCode();
        // Standard 31-multiplier combination; a null interval contributes 0, which agrees with
        // equals treating two null intervals as equal.
        result = (31 * result) + (timeInterval != null ? timeInterval.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("granularity = ");
        if (null != granularity) {
            buffer.append(granularity.getName());
        } else {
            buffer.append("none");
        }

        if (null != timeInterval) {
            final long startTime = timeInterval.getStartTime();
            final long endTime = timeInterval.getEndTime();
            // getDateTimeInstance uses the default locale and time zone, so the same interval
            // prints differently on machines set up differently.
            final DateFormat dateFormat = DateFormat.getDateTimeInstance();
            buffer.append(", start = ");
            // -1 prints as none rather than being formatted as a time just before the epoch.
            if (-1 != startTime) {
                buffer.append(dateFormat.format(new Date(startTime)));
            } else {
                buffer.append("none");
            }
            buffer.append(", end = ");
            if (-1 != endTime) {
                buffer.append(dateFormat.format(new Date(endTime)));
            } else {
                buffer.append("none");
            }
        }

        return buffer.toString();
    }
}
