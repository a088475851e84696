package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Class which retrieves the Cross VM Probe Data
 */
public class CrossVMProbeDataCommandTask extends CallProfileProbeDataCommandTask{

	/**
	 * Constructor
	 * @param props Config properties
	 * @param icsm Security class used for http connections
	 * @see CommandTask for details about parameters
	 */
	public CrossVMProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm){
		// All setup is done by the call profile parent class.
		super(props, icsm);
	}

    @Override
    protected String getIntervalPropertyName() 
    {
        // Property key for this task's interval, kept apart from other probe tasks by its cross_vm
        // prefix.
        return "cross_vm.probe.data.task.interval";
    }
    
    @Override
    protected String geMaxPacketsToSendPropertyName() 
    {
        return "cross_vm.probe.data.task.max.packets.to.send";
    }	

	/**
	 * {@inheritDoc}
	 */
	public CommandTaskName getTaskName() {
		return CommandTaskName.CROSS_VM_PROBE_DATA;
	}

	@Override
	public IFlushableQueue.FlushableQueueName getQueueName()
	{
		// Data from this task goes to the CrossVM flushable queue.
		return IFlushableQueue.FlushableQueueName.CrossVM;
	}
}
