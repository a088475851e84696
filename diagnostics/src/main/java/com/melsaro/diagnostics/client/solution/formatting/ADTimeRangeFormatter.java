package com.melsaro.diagnostics.client.solution.formatting;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * TimeRangeFormatter for Agentless DIagnostics format always displays relative time in "HH:mm:SS" format
 */
public class ADTimeRangeFormatter implements TimeRangeFormatter {

    // Resource Manager
    protected final IResourceManager resourceManager;

    /**
     * Ctor
     *
     * @param resourceManager Resource manager
     */
    public ADTimeRangeFormatter(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * {@inheritDoc}
     */
    public DiagnosticsTimeStepsDefinition getNewTimeStepsDefinition() {
        return new ADTimeStepsDefinition(resourceManager);
    }

    /**
     * {@inheritDoc}
     */
    public String getFormattedTime(long time, IGranularityData granularityData) {
        DateFormat dateFormat;

        // Negative times are shown as the zero time string rather than blank, since true is
        // passed.
        dateFormat = new StartRunFromZeroDateFormat(true);

        // The time is shown as elapsed hours, minutes and seconds since zero, so granularity data
        // is ignored.
        return dateFormat.format(new Date(time));
    }
}
