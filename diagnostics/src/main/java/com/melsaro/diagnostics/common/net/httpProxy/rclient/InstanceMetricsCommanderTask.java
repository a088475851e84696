/*
 * Supplies the instance-metrics settings for the inherited queue probe data command task: the
 * property keys for its interval and packet cap, plus its task name, stream encoding, reply path,
 * queue and API version.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class InstanceMetricsCommanderTask extends AbstractQueueProbeDataCommandTask {

    /**
     * @param props configurations
     * @param icsm  internal dhttp object
     */
    public InstanceMetricsCommanderTask(PropertiesUtil props, InternalCommSecurityManager icsm) {
        // Hands both arguments unchanged to the superclass constructor.
        super(props, icsm);
    }

    @Override
    protected String getIntervalPropertyName() {
        // Returns a property key, not an interval value.
        return "instance_metrics.probe.data.task.interval";
    }

    @Override
    protected String geMaxPacketsToSendPropertyName() {
        return "instance_metrics.probe.data.task.max.packets.to.send";
    }

    @Override
    public CommandTaskName getTaskName() {
        return CommandTaskName.INSTANCE_METRICS;
    }

    @Override
    protected StreamEncoding getStreamEncoding() {
        // Matches the InstanceMetrics queue and the INSTANCE_METRICS API version below, so all
        // three name the same kind of data.
        return StreamEncoding.INSTANCES_METRICS_THRIFT;
    }

    @Override
    public String getReplyUrlBase() {
        return "/dataIn/InstanceData";
    }
    
    @Override
	public IFlushableQueue.FlushableQueueName getQueueName(){
    	return IFlushableQueue.FlushableQueueName.InstanceMetrics;
    }
    
    @Override
    public int getApiVersion()
    {
        return ProbeAPIVersions.INSTANCE_METRICS;
    }
}
