/*
 * Configures the per-probe queue that receives selected call profiles, registered under the
 * SelectedCallProfile queue name that SelectedCPManager uses to find it. Each override gives
 * AbstractQueue either a property name or a property value with a default, all under the
 * selected_cp prefix. isKnownObject limits accepted items to InstanceTreeNode, the type the
 * manager flushes.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ICommandTask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.queue.AbstractQueue;

/**
 * Queue holding selected call profiles of a probe.
 */
public class SelectedCallProfileQueue extends AbstractQueue
{
    /**
     * Constructor.
     *
     * @param queueProperties
     *            initial properties for the queue
     * @param probeId
     *            the ID of the probe to which this queue belongs
     */
    public SelectedCallProfileQueue(PropertiesUtil queueProperties, String probeId)
    {
        // SelectedCPManager.getQueueName returns this same name, and ProbeSelection.run pairs it
        // with the probe id when it looks up the queue to flush into.
        super(queueProperties, IFlushableQueue.FlushableQueueName.SelectedCallProfile, probeId);
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getQueueSizePropertyName()
     */
    @Override
    protected String getQueueSizePropertyName()
    {
        return "selected_cp.queue.size";
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getQueueMaxSize(com.melsaro.diagnostics.common.util.PropertiesUtil)
     */
    @Override
    protected int getQueueMaxSize(PropertiesUtil properties)
    {
        // The queue size bounds default to 500 at most and 50 at least when the properties are
        // absent; AbstractQueue decides how they are applied.
        return properties.getProperty("selected_cp.queue.max.size", 500);
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getQueueMinSize(com.melsaro.diagnostics.common.util.PropertiesUtil)
     */
    @Override
    protected int getQueueMinSize(PropertiesUtil properties)
    {
        return properties.getProperty("selected_cp.queue.min.size", 50);
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getPacketSizePropertyName()
     */
    @Override
    protected String getPacketSizePropertyName()
    {
        return "selected_cp.packet.size";
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getPacketMinSize(com.melsaro.diagnostics.common.util.PropertiesUtil)
     */
    @Override
    protected int getPacketMinSize(PropertiesUtil properties)
    {
        // Together with getPacketMaxSize, the packet size defaults to a range of 50 to 200.
        return properties.getProperty("selected_cp.packet.min.size", 50);
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getPacketMaxSize(com.melsaro.diagnostics.common.util.PropertiesUtil)
     */
    @Override
    protected int getPacketMaxSize(PropertiesUtil properties)
    {
        return properties.getProperty("selected_cp.packet.max.size", 200);
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getMinSizeToFlushPropertyName()
     */
    @Override
    protected String getMinSizeToFlushPropertyName()
    {
        return "selected_cp.min_count_to_flush.size";
    }

    /**
     * Returns the enum constant's name, so renaming the constant changes the task name string.
     */
    public String getTaskName()
    {
        return ICommandTask.CommandTaskName.SELECTED_CP_PROBE_DATA.name();
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getVerboseLoggerPropertyName()
     */
    @Override
    protected String getVerboseLoggerPropertyName()
    {
        return "verbose_logger.selected_cp.enabled";
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#getDebugLoggerPropertyName()
     */
    @Override
    protected String getDebugLoggerPropertyName()
    {
        return "debug_logger.selected_cp.enabled";
    }

    /*
     * (non-Javadoc)
     * @see com.melsaro.neptune.capture.queue.AbstractQueue#isKnownObject(java.lang.Object)
     */
    @Override
    public boolean isKnownObject(Object o)
    {
        // Only instance tree nodes count as known, and null fails the instanceof test.
        // SRSelection.getAll yields InstanceTreeNode entries, so each flushed selection qualifies.
        return ( o instanceof InstanceTreeNode );
    }
}
