/*
 * Configures an AbstractQueue for the MobileIntegration queue name. It supplies the property keys
 * and default numbers for queue and packet sizes, the minimum count to flush and the logging
 * switches, plus the command task name. Only InstanceTreeNode objects are known objects, which
 * matches the trees MobileIntegrationCPManager adds.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ICommandTask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.queue.AbstractQueue;

public class MobileIntegrationQueue extends AbstractQueue {

    public MobileIntegrationQueue(PropertiesUtil properties, String probeId) {
        super(properties, IFlushableQueue.FlushableQueueName.MobileIntegration, probeId);
    }

    @Override
    protected String getQueueSizePropertyName() {
        return "mobile_integration.queue.size";
    }

    @Override
    protected int getQueueMaxSize(PropertiesUtil properties) {
        // Passes 500 as the default for the maximum queue size; the minimum below defaults to 50.
        return properties.getProperty("mobile_integration.queue.max.size", 500);
    }

    @Override
    protected int getQueueMinSize(PropertiesUtil properties) {
        return properties.getProperty("mobile_integration.queue.min.size", 50);
    }

    @Override
    protected String getPacketSizePropertyName() {
        return "mobile_integration.packet.size";
    }

    @Override
    protected int getPacketMinSize(PropertiesUtil properties) {
        // Packet defaults are 50 for the minimum and 100 for the maximum, the same numbers as the
        // other two queues.
        return properties.getProperty("mobile_integration.packet.min.size", 50);
    }

    @Override
    protected int getPacketMaxSize(PropertiesUtil properties) {
        return properties.getProperty("mobile_integration.packet.max.size", 100);
    }

    @Override
    protected String getMinSizeToFlushPropertyName() {
        return "mobile_integration.min_count_to_flush.size";
    }

    public String getTaskName() {
        // Returns the enum constant's name() string, so renaming MOBILE_INTEGRATION_PROBE_DATA
        // changes the task name.
        return ICommandTask.CommandTaskName.MOBILE_INTEGRATION_PROBE_DATA.name();
    }

    @Override
    protected String getVerboseLoggerPropertyName() {
        return "verbose_logger.mobile_integration.enabled";
    }

    @Override
    protected String getDebugLoggerPropertyName() {
        return "debug_logger.mobile_integration.enabled";
    }

    @Override
    public boolean isKnownObject(Object o) {
        // A null argument gives false, since instanceof is false for null.
        return (o instanceof InstanceTreeNode);
    }
}
