/*
 * Builds lightweight IGranularityData values from short text such as "5m" or "2h", plus a special
 * "max" granularity for the whole scenario. createGranularityData splits the text into a count and
 * a unit letter and maps the letter to a Calendar field. DummyGranularityData then turns that pair
 * into a fixed duration in milliseconds. Only its name, count, unit and duration carry data; the
 * other getters return 0 or false, and two bucket-related methods throw.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Calendar;

public class SimpleGranularityDataFactory {

    /**
     * Matched case-insensitively by createGranularityData, so "MAX" also selects it.
     */
    public final static String MAX_GRANULARITY = "max";

    public static class DummyGranularityData implements IGranularityData {

        private final long duration;

        private final int numUnits;

        private final int units;

        private final String name;

        /**
         * Calendar constants act only as unit tags here; DAY_OF_WEEK stands for days. Months count
         * as 30 days and years as 365, so durations are fixed approximations: 2 with MONTH gives 2
         * * 30 * 86,400,000 = 5,184,000,000 ms.
         */
        public DummyGranularityData(final String name, final int numUnits, final int units) {
            this.numUnits = numUnits;
            this.units = units;

            String dataName = Integer.toString(numUnits);

            if (Calendar.YEAR == units) {
                // 365L makes the product long arithmetic; one year is 31,536,000,000 ms, which
                // would overflow an int.
                duration = numUnits * 365L * 24 * 60 * 60 * 1000;
                dataName += "Y";
            } else if (Calendar.MONTH == units) {
                duration = numUnits * 30L * 24 * 60 * 60 * 1000;
                dataName += "M";
            } else if (Calendar.DAY_OF_WEEK == units) {
                duration = numUnits * 24L * 60 * 60 * 1000;
                dataName += "d";
            } else if (Calendar.HOUR_OF_DAY == units) {
                duration = numUnits * 60L * 60 * 1000;
                dataName += "h";
            } else if (Calendar.MINUTE == units) {
                duration = numUnits * 60L * 1000;
                dataName += "m";
            } else {
                throw new IllegalStateException("Unknown units: " + units);
            }

            // A null name falls back to the generated one; for example, 15 with MINUTE gives
            // "15m".
            if (null == name) {
                this.name = dataName;
            } else {
                this.name = name;
            }
        }

        /**
         * Takes the duration directly, bypassing the unit switch, which would throw for the -1
         * unit that max uses.
         */
        private DummyGranularityData(
            final int numUnits,
            final int units,
            final long duration,
            final String name
        ) {
            this.numUnits = numUnits;
            this.units = units;
            this.duration = duration;
            this.name = name;
        }

        @Override
        public String toString() {
            return "DummyGranularityData{"
                + "duration=" + duration
                + ", numUnits=" + numUnits
                + ", units=" + units
                + "}";
        }

        /**
         * Only duration is compared, and against any IGranularityData, so "60m" and "1h" (both
         * 3,600,000 ms) are equal.
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IGranularityData)) {
                return false;
            }
            final IGranularityData otherGranularityData = (IGranularityData) other;
            return duration == otherGranularityData.getDuration();
        }

        @Override
        public int hashCode() {
            // Truncates the long duration to int; equal durations still hash alike, which is all
            // equals needs.
            return (int) duration;
        }

        public long getDuration() {
            return duration;
        }

        /**
         * The time-dependent duration and start-time methods ignore their arguments and return 0.
         */
        public long getDuration(final long startTime) {
            return 0;
        }

        public long getDurationStartTime(final long startTime) {
            return 0;
        }

        public long getDurationStartTime(final long startTime, final int numBuckets) {
            return 0;
        }

        public boolean getHasRolling() {
            return false;
        }

        public int getIndex() {
            return 0;
        }

        public int getRetention() {
            return 0;
        }

        public String getName() {
            return name;
        }

        public int getNumOnlineBuckets() {
            return 0;
        }

        public int getNumUnits() {
            return numUnits;
        }

        public boolean getPersist() {
            return false;
        }

        public long getTrendResolution() {
            return 0;
        }

        public int getUnit() {
            return units;
        }

        public Class getWritableClass() {
            return getClass();
        }

        public void write(final IWritable.DataOut output) throws IOException {
            // do nothing
        }

        public int getNumberOfBucketsInTimeRange(final QueryTimeRange timeRange) {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public void setLastModifiedBucketStartTime(final long lastModifiedBucketStartTime) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The last character is taken as the unit and everything before it as the count; for example
     * "15m" gives 15 and MINUTE. A null argument throws NullPointerException at equalsIgnoreCase.
     */
    public static IGranularityData createGranularityData(final String granularity) {
        if (granularity.equalsIgnoreCase(MAX_GRANULARITY)) {
            return createWholeScenarioGranularityData();
        }


        int numUnits;
        try {
            // The count is parsed before the unit is checked, so "abcQ" returns null rather than
            // throwing. An empty string also returns null, because substring(0, -1) throws inside
            // this try block. A negative count such as "-5m" parses and gives a negative duration.
            numUnits = Integer.parseInt(granularity.substring(0, granularity.length() - 1));
        } catch (final Exception e) {
            return null;
        }

        final String unitsString = granularity.substring(granularity.length() - 1);

        final int units;

        // Unit letters are case-sensitive: "M" means months, "m" means minutes. Any other letter
        // throws IllegalArgumentException, unlike a bad count, which returns null.
        if ("Y".equals(unitsString)) {
            units = Calendar.YEAR;
        } else if ("M".equals(unitsString)) {
            units = Calendar.MONTH;
        } else if ("d".equals(unitsString)) {
            units = Calendar.DAY_OF_WEEK;
        } else if ("h".equals(unitsString)) {
            units = Calendar.HOUR_OF_DAY;
        } else if ("m".equals(unitsString)) {
            units = Calendar.MINUTE;
        } else {
            throw new IllegalArgumentException("Unknown units: " + granularity);
        }

        // The whole input is passed as the name, so it keeps the caller's spelling.
        return new DummyGranularityData(granularity, numUnits, units);
    }

    public static IGranularityData createWholeScenarioGranularityData() {
        // Long.MAX_VALUE makes max longer than any parsed granularity; its count and unit are -1,
        // which no branch of the public constructor handles.
        return new DummyGranularityData(-1, -1, Long.MAX_VALUE, MAX_GRANULARITY);
    }
}
