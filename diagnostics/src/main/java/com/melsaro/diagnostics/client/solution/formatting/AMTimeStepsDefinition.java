/*
 * Builds the time-step set for application-monitor chart axes. The constructor reads four date
 * patterns from the resource manager, then init registers eighteen step units, each an anonymous
 * subclass whose getFormatString returns one of those patterns. Steps up to five minutes use the
 * minute pattern, ten minutes through one day the hour/day pattern, and the week and month steps
 * their own patterns.
 */
package com.melsaro.diagnostics.client.solution.formatting;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvMultipleTimeUnit;
import ilog.views.chart.IlvTimeUnit;

/**
 * Creates the ILog TimeStepsDefinition for use with AM Solutions.
 * Setups up the locale-sensitive time for the x-axis data tags for each chart.
 */
public class AMTimeStepsDefinition extends DiagnosticsTimeStepsDefinition {

    /**
     * Pattern for the steps from one second up to five minutes.
     */
    private String minuteFormat;
    /**
     * Pattern for the steps from ten minutes up to one day.
     */
    private String hourDayFormat;
    /**
     * Pattern for the one- and two-week steps.
     */
    private String weekFormat;
    /**
     * Pattern for the one- and two-month steps.
     */
    private String monthFormat;

    public AMTimeStepsDefinition(IResourceManager resourceManager) {
        super(resourceManager);

        minuteFormat = resourceManager.getString("chart_date_format.minute");
        hourDayFormat = resourceManager.getString("chart_date_format.hour_day");
        weekFormat = resourceManager.getString("chart_date_format.week");
        monthFormat = resourceManager.getString("chart_date_format.month");

        // Called last, so all four pattern fields are assigned before the units that read them are
        // created and installed.
        init();
    }

    // Each time unit uses one of the localized format strings loaded in the constructor
    private void init() {
        // Initialize the time step set
        // Second units
        IlvTimeUnit secondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 1) {
            // Each unit only overrides getFormatString, which reads the field when called; the
            // constructor arguments fix the step length.
            public String getFormatString() { return minuteFormat; }
        };
        IlvTimeUnit twoSecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 2) {
            public String getFormatString() { return minuteFormat; }
        };
        IlvTimeUnit fiveSecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 5) {
            public String getFormatString() { return minuteFormat; }
        };
        IlvTimeUnit tenSecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 10) {
            public String getFormatString() { return minuteFormat; }
        };
        IlvTimeUnit thirtySecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 30) {
            public String getFormatString() { return minuteFormat; }
        };

        // Minutes units
        IlvTimeUnit minuteUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MINUTE, 1) {
            public String getFormatString() { return minuteFormat; }
        };
        IlvTimeUnit fiveMinuteUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MINUTE, 5) {
            public String getFormatString() { return minuteFormat; }
        };
        // Ten minutes is where labels switch from the minute pattern to the hour/day pattern.
        IlvTimeUnit tenMinuteUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MINUTE, 10) {
            public String getFormatString() { return hourDayFormat; }
        };

        //Hour units
        IlvTimeUnit hourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 1) {
            public String getFormatString() { return hourDayFormat; }
        };
        IlvTimeUnit twoHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 2) {
            public String getFormatString() { return hourDayFormat; }
        };
        IlvTimeUnit fourHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 4) {
            public String getFormatString() { return hourDayFormat; }
        };
        IlvTimeUnit eightHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 8) {
            public String getFormatString() { return hourDayFormat; }
        };
        IlvTimeUnit twelveHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 12) {
            public String getFormatString() { return hourDayFormat; }
        };

        // Day units
        IlvTimeUnit dayUnit = new IlvMultipleTimeUnit(IlvTimeUnit.DAY, 1) {
            public String getFormatString() { return hourDayFormat; }
        };

        // Week units
        IlvTimeUnit weekUnit = new IlvMultipleTimeUnit(IlvTimeUnit.WEEK, 1) {
            public String getFormatString() { return weekFormat; }
        };
        IlvTimeUnit twoWeekUnit = new IlvMultipleTimeUnit(IlvTimeUnit.WEEK, 2) {
            public String getFormatString() { return weekFormat; }
        };

        // Month units
        IlvTimeUnit monthUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MONTH, 1) {
            public String getFormatString() { return monthFormat; }
        };
        IlvTimeUnit twoMonthUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MONTH, 2) {
            public String getFormatString() { return monthFormat; }
        };

        // Same eighteen steps in the same order as ADTimeStepsDefinition; only the format strings
        // differ.
        IlvTimeUnit[] AMAutoUnits = {
                secondUnit, twoSecondUnit, fiveSecondUnit, tenSecondUnit, thirtySecondUnit,
                minuteUnit, fiveMinuteUnit, tenMinuteUnit,
                hourUnit, twoHourUnit, fourHourUnit, eightHourUnit, twelveHourUnit,
                dayUnit,
                weekUnit, twoWeekUnit,
                monthUnit, twoMonthUnit
        };

        setAutoUnits(AMAutoUnits);
    }

}
