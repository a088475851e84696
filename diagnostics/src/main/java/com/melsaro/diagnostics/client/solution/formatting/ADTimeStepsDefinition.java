/*
 * Defines the chart time-step set for agentless axes: init registers eighteen step units from one
 * second to two months, and computeLabel renders each tick as elapsed time through
 * StartRunFromZeroDateFormat. The constructor stores the resource manager through the superclass
 * and then calls init, so the units are installed before any label is computed.
 */
package com.melsaro.diagnostics.client.solution.formatting;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvMultipleTimeUnit;
import ilog.views.chart.IlvTimeUnit;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * ADTimeStepsDefinition is the timestep definition used in agent less diagnostics solutions.
 */
public class ADTimeStepsDefinition extends DiagnosticsTimeStepsDefinition {
    /**
     * Shared by every computeLabel call, each of which overwrites its time before formatting.
     */
    private Calendar cal = Calendar.getInstance();

    /**
     * Ctor
     *
     * @param resourceManager Resrouce manager
     */
    public ADTimeStepsDefinition(IResourceManager resourceManager) {
        super(resourceManager);
        init();
    }


    /**
     * Whichever unit the inherited computeTimeUnit picks, the text is produced through a
     * StartRunFromZeroDateFormat, so labels read as elapsed hours:minutes:seconds instead of
     * calendar dates.
     */
    public String computeLabel(double value) {
        // Always use our custom date format
        IlvTimeUnit startRunFromZeroUnit = computeTimeUnit();

        // Passing false makes a value before zero label as an empty string, whereas
        // ADTimeRangeFormatter passes true and shows the localized zero-time string.
        DateFormat format = new StartRunFromZeroDateFormat(false);
        // The double axis value is truncated to whole milliseconds, e.g. 3723000.9 becomes
        // 3723000.
        cal.setTimeInMillis((long) value);

        return startRunFromZeroUnit.format(format, cal);
    }


    /**
     * Eighteen steps: five of seconds (1, 2, 5, 10, 30), three of minutes (1, 5, 10), five of
     * hours (1, 2, 4, 8, 12), one day, two of weeks and two of months.
     */
    private void init() {
        // Initialize the time step set
        // Second units
        IlvTimeUnit secondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 1);
        IlvTimeUnit twoSecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 2);
        IlvTimeUnit fiveSecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 5);
        IlvTimeUnit tenSecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 10);
        IlvTimeUnit thirtySecondUnit = new IlvMultipleTimeUnit(IlvTimeUnit.SECOND, 30);

        // Minutes unitts
        IlvTimeUnit minuteUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MINUTE, 1);
        IlvTimeUnit fiveMinuteUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MINUTE, 5);
        IlvTimeUnit tenMinuteUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MINUTE, 10);

        //Hour units
        IlvTimeUnit hourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 1);
        IlvTimeUnit twoHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 2);
        IlvTimeUnit fourHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 4);
        IlvTimeUnit eightHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 8);
        IlvTimeUnit twelveHourUnit = new IlvMultipleTimeUnit(IlvTimeUnit.HOUR, 12);

        // Day units
        IlvTimeUnit dayUnit = new IlvMultipleTimeUnit(IlvTimeUnit.DAY, 1);

        // Week units
        IlvTimeUnit weekUnit = new IlvMultipleTimeUnit(IlvTimeUnit.WEEK, 1);
        IlvTimeUnit twoWeekUnit = new IlvMultipleTimeUnit(IlvTimeUnit.WEEK, 2);

        // Month units
        IlvTimeUnit monthUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MONTH, 1);
        IlvTimeUnit twoMonthUnit = new IlvMultipleTimeUnit(IlvTimeUnit.MONTH, 2);

        IlvTimeUnit[] ADAutoUnits = {
                secondUnit, twoSecondUnit, fiveSecondUnit, tenSecondUnit, thirtySecondUnit,
                minuteUnit, fiveMinuteUnit, tenMinuteUnit,
                hourUnit, twoHourUnit, fourHourUnit, eightHourUnit, twelveHourUnit,
                dayUnit,
                weekUnit, twoWeekUnit,
                monthUnit, twoMonthUnit
        };

        // Installed through the inherited setAutoUnits as the complete candidate set; these units
        // keep the library's own format strings, unlike AMTimeStepsDefinition, which overrides
        // them.
        setAutoUnits(ADAutoUnits);
    }
}
