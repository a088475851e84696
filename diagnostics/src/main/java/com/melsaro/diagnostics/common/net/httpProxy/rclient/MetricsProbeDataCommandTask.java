/*
 * Queue-based probe data task for metrics. It supplies the property keys for its interval and
 * packet cap, the Metrics queue, the METRICS_THRIFT encoding, the /dataIn/MetricsData reply path
 * and the METRICS API version. The inherited task logic reads these values.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class MetricsProbeDataCommandTask extends AbstractQueueProbeDataCommandTask {
    public MetricsProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm) {
        super(props, icsm);
    }

    public String getReplyUrlBase() {
        return "/dataIn/MetricsData";
    }

    public int getApiVersion() {
        return ProbeAPIVersions.METRICS;
    }

    @Override
    protected String getIntervalPropertyName() {
        // Read once at construction by ProbeDataCommandTask, with a subclass default when the
        // property is absent.
        return "metrics.probe.data.task.interval";
    }

    @Override
    protected String geMaxPacketsToSendPropertyName() {
        return "metrics.probe.data.task.max.packets.to.send";
    }

    @Override
    protected StreamEncoding getStreamEncoding() {
        return StreamEncoding.METRICS_THRIFT;
    }

    @Override
    public CommandTaskName getTaskName() {
        return CommandTaskName.METRICS_PROBE_DATA;
    }

    @Override
    public IFlushableQueue.FlushableQueueName getQueueName() {
        return IFlushableQueue.FlushableQueueName.Metrics;
    }

}
