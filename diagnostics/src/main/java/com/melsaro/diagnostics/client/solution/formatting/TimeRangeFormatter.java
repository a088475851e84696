package com.melsaro.diagnostics.client.solution.formatting;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;

/**
 * TimeRangeFormatter generates ILog time steps definitions to use for the X-Axis data tags in our agent Solutions and agentless solutions.
 */
public interface TimeRangeFormatter extends SolutionElement {

    /**
     * Returns a new timesteps definition for the correct solution (agentless vs normal)
     *
     * @return new time steps defnition
     */
    DiagnosticsTimeStepsDefinition getNewTimeStepsDefinition();

    /**
     * Formats the time for the x-axis for the chart ticks
     *
     * @param time The time in milliseconds
     * @param granularityData The GranularityData of the chart.  Useful for determininig which format to use 
     *
     * @return String to display
     */
    String getFormattedTime(long time, IGranularityData granularityData);
}
