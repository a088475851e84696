package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import java.util.List;

/**
 * Listener that registers with a flushable queue to receive its flush results.
 */
public interface IQueueFlushListener {

    /**
     * Called with the queue that was flushed, the objects taken from it, and the count of events
     * lost during that flush.
     */
    public void receiveFlushResult(IFlushableQueue queue, List<Object> data, long lost);

}
