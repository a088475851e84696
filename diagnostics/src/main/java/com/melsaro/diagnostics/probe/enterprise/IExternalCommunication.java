package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.io.OurByteOrder;

/**
 * Communication DHTTP don't need to access
 * 
 */
public interface IExternalCommunication {

    /**
     * Is the probe exiting?
     * 
     */
    boolean isProbeExiting();

    /**
     * Create data for various registration communications
     * 
     * 
     */
    IRegistrarCommunication.RegistrationData createRegistrationData();

    /**
     * Activate various behaviors needed for an AD run.  Done in a single synchronized method to prevent run id, instrumentation
     * mode and the "in run" state being out of sync.  This is the method to be called by the ActiveTrace Service.
     * 
     * 
     * @param runId unique id for the run
     * @param instrumentationMode instrumentation mode for the run
     */
    void startADRun(String runId, int instrumentationMode);

    /**
     * Used by the ActiveTrace Service to stop an AD run on this probe.
     */
    void stopADRun();

    /**
     * Indicate whether or not we are in an AD run
     * 
     * @return true if we are in an active AD run
     */
    boolean inADRun();
    

	
    /**
     * Get current run id
     * 
     * @return if in a run, current run id
     */
    String getRunId();

    /**
     * Get current group by
     * 
     * @return if in run, the AD groupBy query of the most recently invoked command
     */
    GroupBy getCurrentGroupBy();
 
    /**
	 * The java protocol Layer has a static value for network byte order, get that.
	 * 
	 * 
	 */
    OurByteOrder getNetworkByteOrder();

}
