/*
 * Configures an AbstractQueue for the ActiveIntegration queue name. It supplies the property keys
 * and default numbers for queue size, packet size, the minimum count to flush and the verbose and
 * debug logging switches. It also supplies the command task name for this data. Only
 * InstanceTreeNode objects count as known, which matches the call profile trees that
 * CallProfileManager adds.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ICommandTask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.queue.AbstractQueue;

public class ActiveIntegrationQueue extends AbstractQueue {

    public ActiveIntegrationQueue(PropertiesUtil properties, String probeId) {
        super(properties, IFlushableQueue.FlushableQueueName.ActiveIntegration, probeId);
    }

    @Override
    protected String getQueueSizePropertyName() {
        return "active_integration.queue.size";
    }

    @Override
    protected int getQueueMaxSize(PropertiesUtil properties) {
        // Passes 500 as the default for the maximum queue size; the minimum below defaults to 50.
        return properties.getProperty("active_integration.queue.max.size", 500);
    }

    @Override
    protected int getQueueMinSize(PropertiesUtil properties) {
        return properties.getProperty("active_integration.queue.min.size", 50);
    }

    @Override
    protected String getPacketSizePropertyName() {
        return "active_integration.packet.size";
    }

    @Override
    protected int getPacketMinSize(PropertiesUtil properties) {
        // Packet defaults are 50 for the minimum and 100 for the maximum, half the queue's 500
        // maximum.
        return properties.getProperty("active_integration.packet.min.size", 50);
    }

    @Override
    protected int getPacketMaxSize(PropertiesUtil properties) {
        return properties.getProperty("active_integration.packet.max.size", 100);
    }

    @Override
    protected String getMinSizeToFlushPropertyName() {
        return "active_integration.min_count_to_flush.size";
    }

    public String getTaskName() {
        // Returns the enum constant's name() string, so renaming ACTIVE_INTEGRATION_PROBE_DATA
        // changes the task name.
        return ICommandTask.CommandTaskName.ACTIVE_INTEGRATION_PROBE_DATA.name();
    }

    @Override
    protected String getVerboseLoggerPropertyName() {
        return "verbose_logger.active_integration.enabled";
    }

    @Override
    protected String getDebugLoggerPropertyName() {
        return "debug_logger.active_integration.enabled";
    }

    @Override
    public boolean isKnownObject(Object o) {
        // A null argument gives false, since instanceof is false for null.
        return (o instanceof InstanceTreeNode);
    }
}
