/*
 * Running statistics over call counts and latencies, fed one count and time pair at a time through
 * updateSummaryData.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

import com.melsaro.diagnostics.common.util.StdDev;

public interface ISummaryData
{
    long getMinCallCount();
    double getMinLatency();
    double getMaxLatency();
    double getMeanCount();
    double getMeanTime();
    StdDev getCountStdDev();
    StdDev getTimeStdDev();

    void updateSummaryData(long aCount, double aTime);
}
