package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import java.util.Collection;

/**
 * This interface defines a manager that keeps the flushable queues and returns them on request.
 */
public interface IFlushableQueueManager {

	/** Get a FlushableQueue by queue name and id. */
    public IFlushableQueue getFlushableQueue(IFlushableQueue.FlushableQueueName name, String id);


    /**
     * Returns a collection of all flushable queues currently managed by this object.
     *
     * @return collection of all flushable queues currently managed
     */
    Collection<IFlushableQueue> getAllFlushableQueues();

    /**
     * Returns a collection of the flushable queues with the specified queue name.
     *
     * @param flushableQueueNames  the requested flushable queue name
     * @return collection of the flushable queues requested
     */
    Collection<IFlushableQueue> getFlushableQueues(IFlushableQueue.FlushableQueueName flushableQueueNames);

    /**
     * Returns a count that callers read as the number of probes; the source of the count is left
     * to the implementation.
     */
    int getProbesCount();
}
