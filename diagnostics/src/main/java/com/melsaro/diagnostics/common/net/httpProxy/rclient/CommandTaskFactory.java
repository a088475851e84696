package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Command factory
 */
public class CommandTaskFactory {

    
    /**
     * Creates the use Command Task given its type key
     * @param taskName The Command Task type
     * @param props Properties to read from the configuration file
     * @param icsm Security manager
     * @return Command Task
     */
    public static CommandTask createCommandTask( ICommandTask.CommandTaskName taskName, PropertiesUtil props, InternalCommSecurityManager icsm ) {
        // Each task name maps to one task class, and each gets the same properties and security
        // manager. A null name makes the switch throw NullPointerException.
        switch (taskName) 
        {
	        //Logs Probe Data
	        case LOGS_PROBE_DATA:
	            return new LogsProbeDataCommandTask(props, icsm);
	        
	        //Mobile Integration Probe Data
	        case MOBILE_INTEGRATION_PROBE_DATA:
	            return new MobileIntegrationProbeDataCommandTask(props, icsm);
	
	        //Active Integration Probe Data
	        case ACTIVE_INTEGRATION_PROBE_DATA:
	            return new ActiveIntegrationProbeDataCommandTask(props, icsm);
	
	        //Cross VM Probe Data
	        case CROSS_VM_PROBE_DATA:
	            return new CrossVMProbeDataCommandTask(props, icsm);
	
	        //Selected CP Probe Data
	        case SELECTED_CP_PROBE_DATA:
	            return new SelectedCPProbeDataCommandTask(props, icsm);
	
	        //Metrics Probe Data
	        case METRICS_PROBE_DATA:
	            return new MetricsProbeDataCommandTask(props, icsm);
	
	        // Names without a case here return null, so callers must check the result.
	        default: 
	            return null;
       }
   }

}
