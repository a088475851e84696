/*
 * Contract for a manager that takes raw call profile data and names the flushable queue it feeds.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.probe.ProbeId;

public interface ICallProfileManager {
    void manage(ICallProfileRawData callProfileRawData, long timeAdjustment, ProbeId probeId);

    IFlushableQueue.FlushableQueueName getQueueName();
}
