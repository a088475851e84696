package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;

/**
 * Provider of appCritic-like data
 */
public interface IAppCriticData {

	/**
	 * Return the slices that are being collected
	 */
	public Serializable getAvailableSlices();

	/**
	 * Return a Method data object based on a query string
	 */
	public Serializable getMethodsData( String query );

	public Serializable getTopNSQLData( String query );

	public Serializable getExceptions( String query );

	public Serializable getLayerTrend( String query );

	public Serializable getTransactionTypeTrend( String query );
    
	public Serializable getCLPData();
	
	/**
	 * Reset the various caches of profiler metrics
	 */
	public void resetProfileData();

	/**
	 * Get the current probe status object
	 */
	public Serializable getProbeStatus();

	public Serializable getMetricsData();

	public Serializable getPointsFiles();

	public void updateLastRequestTime();
	
	public void startCaptureIfNeeded();
	
	/**
	 * Behavior of the flag is defined by implementations.
	 */
	public void stopCapture(boolean capture);

    /**
     * Gets interface to thread diagnostics tool
     * @return Object for accessing thread diagnostics tool, or <code>null</code>
     * if thread diagnostics tool is unavailable in this VM
     */
	public IThreadTool getThreadToolInterface();

    /**
     * Get the probe ID
     *
     * @return the probe ID
     */
    public String getProbeID();

	/**
	 * Carries no message constructor or fields beyond Exception.
	 */
	public static class Unavailable extends Exception {

	}
}
