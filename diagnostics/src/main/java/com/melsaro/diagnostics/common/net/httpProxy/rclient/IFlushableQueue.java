/*
 * Declares a named queue contract: callers add objects singly or in bulk, register listeners, and
 * call flush to get the queued objects as a list.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import java.util.Collection;
import java.util.List;

public interface IFlushableQueue
{
    void register(IQueueFlushListener listener);

    List<Object> flush();

    int add(Object obj);

    int addAll(Collection<Object> obj);

    String getTaskName();

    boolean isKnownObject(Object data);

    FlushableQueueName getName();

    /**
     * Fixed set of queue identities that getName returns.
     */
    enum FlushableQueueName {
        LogTrace,
        MobileIntegration,
        ActiveIntegration,
        CrossVM,
        Metrics,
        SelectedCallProfile,
        Availability,
        InstanceMetrics
    }

    long getLostEventsBetweenEffectiveFlush();
}
