/*
 * Configures a capture queue for availability data by giving the shared base queue its queue name,
 * probe id, property keys and fallback size limits. It counts only LogMessage objects as known.
 */
package com.melsaro.neptune.capture.availability;

import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ICommandTask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.queue.AbstractQueue;

public class AvailabilityQueue extends AbstractQueue {

	public AvailabilityQueue(PropertiesUtil properties, String probeId) 
	{
		// Identifies this queue to the base class as the Availability flushable queue for the
		// given probe.
		super(properties, IFlushableQueue.FlushableQueueName.Availability, probeId);
	}


    @Override
    protected String getQueueSizePropertyName()
    {
        return "availability.queue.size";
    }

    @Override
    protected int getQueueMaxSize(PropertiesUtil properties)
    {
    	// The second argument is the fallback value for the key, so the queue size ranges from 1
    	// to 10 unless configured.
    	return properties.getProperty("availability.queue.max.size", 10);
    }

    @Override
    protected int getQueueMinSize(PropertiesUtil properties)
    {
    	return properties.getProperty("availability.queue.min.size", 1);
    }

    @Override
    protected String getPacketSizePropertyName()
    {
        return "availability.packet.size";
    }

    @Override
    protected int getPacketMinSize(PropertiesUtil properties)
    {
        return properties.getProperty("availability.packet.min.size", 1);
    }

    @Override
    protected int getPacketMaxSize(PropertiesUtil properties)
    {
    	// Min and max packet sizes share the fallback 1, so the range collapses to exactly one
    	// unless configured.
    	return properties.getProperty("availability.packet.max.size", 1);
    }
    
    @Override
    protected String getMinSizeToFlushPropertyName()
    {
        return "availability.min_count_to_flush.size";
    }

	public String getTaskName( )
	{
		// Enum name() yields the constant's identifier, here "AVAILABILITY_DATA".
		return ICommandTask.CommandTaskName.AVAILABILITY_DATA.name();
	}

    @Override
    protected String getVerboseLoggerPropertyName()
    {
        return "verbose_logger.availability.enabled";
    }

    @Override
    protected String getDebugLoggerPropertyName() {
        return "debug_logger.availability.enabled";
    }

	@Override
	public boolean isKnownObject( Object obj ) 
	{
		// instanceof also accepts LogMessage subclasses, and it yields false for null.
		return ( obj instanceof LogMessage );
	}

}
