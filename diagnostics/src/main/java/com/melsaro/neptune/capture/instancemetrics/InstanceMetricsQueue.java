/*
 * Supplies what an AbstractQueue needs to buffer InstanceMetrics objects for one probe: the queue
 * name, the property keys and default size bounds, and the type check for accepted objects. Each
 * override either returns a fixed property key or reads a property with a fallback default, and
 * the base class decides how these values are applied.
 */
package com.melsaro.neptune.capture.instancemetrics;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.ICommandTask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.queue.AbstractQueue;
import com.melsaro.neptune.common.serialization.thrift.instances.beans.InstanceMetrics;

public class InstanceMetricsQueue extends AbstractQueue {

    public InstanceMetricsQueue(PropertiesUtil pProperties, String pProbeId) {
        // Passes the InstanceMetrics queue name and the probe id to the base queue, tying this
        // queue to one kind of data for one probe.
        super(pProperties, IFlushableQueue.FlushableQueueName.InstanceMetrics, pProbeId);
    }

    @Override
    protected String getQueueSizePropertyName() {
        return "instance_metrics.queue.size";
    }

    @Override
    protected int getQueueMaxSize(PropertiesUtil pProperties) {
        // If the property is unset, 20000 is returned; with the 200 default of the minimum below,
        // the default queue range is 200 to 20000.
        return pProperties.getProperty("instance_metrics.queue.max.size", 20000);
    }

    @Override
    protected int getQueueMinSize(PropertiesUtil pProperties) {
        return pProperties.getProperty("instance_metrics.queue.min.size", 200);
    }

    @Override
    protected String getPacketSizePropertyName() {
        return "instance_metrics.packet.size";
    }

    @Override
    protected int getPacketMinSize(PropertiesUtil pProperties) {
        // If both packet properties are unset, the defaults give a packet range of 200 to 1000.
        return pProperties.getProperty("instance_metrics.packet.min.size", 200);
    }

    @Override
    protected int getPacketMaxSize(PropertiesUtil pProperties) {
        return pProperties.getProperty("instance_metrics.packet.max.size", 1000);
    }

    @Override
    protected String getMinSizeToFlushPropertyName() {
        return "instance_metrics.min_count_to_flush.size";
    }

    public String getTaskName() {
        // Returns the name of the LOGS_PROBE_DATA command task constant.
        return ICommandTask.CommandTaskName.LOGS_PROBE_DATA.name();
    }

    @Override
    protected String getVerboseLoggerPropertyName() {
        return "verbose_logger.instance_metrics.enabled";
    }

    @Override
    protected String getDebugLoggerPropertyName() {
        return "debug_logger.instance_metrics.enabled";
    }

    @Override
    public boolean isKnownObject(Object pObject) {
        // Accepts InstanceMetrics and its subclasses only; a null argument yields false, since
        // instanceof is false for null.
        return pObject instanceof InstanceMetrics;
    }

}
