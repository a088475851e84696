package com.melsaro.diagnostics.client.solution.formatting;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * AMTimeRangeFormatter formats the x-axis of charts for AM Solutions.
 */
public class AMTimeRangeFormatter implements TimeRangeFormatter {

    // Resource Manager
    protected final IResourceManager resourceManager;

    /**
     * Creates the Application Monitor TimeRangeFormatter.
     *
     * @param resourceManager ResourceManager to use for controlling localized resources.
     */
    public AMTimeRangeFormatter(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Returns a timestep for AM Data tags
     *
     * @return AM time steps definition.
     */
    public DiagnosticsTimeStepsDefinition getNewTimeStepsDefinition() {
        return new AMTimeStepsDefinition(resourceManager);
    }

    /**
     * {@inheritDoc}
     */
    public String getFormattedTime(long time, IGranularityData granularityData) {
        DateFormat dateFormat = null;

        // Granularity data isn't always available-- return generic dateTime when this occurs.
        if (granularityData == null) {
            // Without granularity data, a short date with default-length time is used as the
            // fallback.
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.DEFAULT);

        } else {
            // For unit 11, 24 or more units use the short time format
            int duration = granularityData.getNumUnits();
            // Unit codes 1 and 2 show only the date; 11 and 12 show date and time. Other codes
            // fall to the default date-time format.
            switch (granularityData.getUnit()) {
                case 1:
                    dateFormat = DateFormat.getDateInstance();
                    break;
                case 2:
                    dateFormat = DateFormat.getDateInstance();
                    break;
                case 11:
                    // From 24 units up, seconds are dropped by using the short time style, for
                    // example 24 hours of unit 11.
                    if (duration >= 24) {
                        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    } else {
                        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.DEFAULT);
                    }
                    break;
                case 12:
                    dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.DEFAULT);
                    break;
                default:
                    dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.DEFAULT);
                    break;
            }
        }

        // A fresh DateFormat is made on each call, so this method shares no formatter state
        // between threads.
        return dateFormat.format(new Date(time));
    }


}
