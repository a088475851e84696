/*
 * Supplies the availability-specific settings that AbstractQueueProbeDataCommandTask asks for
 * through overridden methods: a reply URL path, an API version, property keys for the interval and
 * the packet limit, a stream encoding, and task and queue identifiers. Each override returns a
 * fixed constant, so the class adds no state beyond what the constructor passes up.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class AvailabilityProbeDataCommandTask extends AbstractQueueProbeDataCommandTask {

    /**
     * The properties and security manager go to the base constructor unchanged.
     */
    public AvailabilityProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm) {
        super(props, icsm);
    }

    @Override
    public String getReplyUrlBase() {
        return "/dataIn/AvailabilityData";
    }

    @Override
    public int getApiVersion() {
        return ProbeAPIVersions.AVAILABILITY;
    }

    @Override
    protected String getIntervalPropertyName() {
        return "availability.probe.data.task.interval";
    }

    @Override
    protected String geMaxPacketsToSendPropertyName() {
        return "availability.probe.data.task.max.packets.to.send";
    }

    @Override
    protected StreamEncoding getStreamEncoding() {
        // Availability data uses the same metrics Thrift encoding constant.
        return StreamEncoding.METRICS_THRIFT;
    }

    @Override
    public ICommandTask.CommandTaskName getTaskName() {
        return ICommandTask.CommandTaskName.AVAILABILITY_DATA;
    }

    @Override
    public IFlushableQueue.FlushableQueueName getQueueName() {
        return IFlushableQueue.FlushableQueueName.Availability;
    }
}
