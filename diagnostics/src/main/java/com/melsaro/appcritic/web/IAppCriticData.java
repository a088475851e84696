/*
 * Data source the web handlers read from. Most getters return a Serializable that a handler can
 * send as is, several taking a slice name. The other methods reset or baseline the data, track
 * requests, and expose the probe id and thread tool.
 */
package com.melsaro.appcritic.web;

import java.io.Serializable;

public interface IAppCriticData {
    Serializable getAvailableSlices();

    Serializable getMethodsData(String slice);

    Serializable getTopNSQLData(String slice);

    Serializable getExceptions(String slice);

    Serializable getLayerTrend(String slice);

    Serializable getTransactionTypeTrend(String slice);

    Serializable getLWMDData();

    void manualLWMDBaseline();

    void resetProfileData();


    class Unavailable extends Exception {
    }

    Serializable getProbeStatus();

    Serializable getMetricsData();

    void updateLastRequestTime();

    void startCaptureIfNeeded();
    
    IThreadTool getThreadToolInterface();

    String getProbeID();
}
