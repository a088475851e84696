package com.melsaro.diagnostics.ec.util;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;

/**
 * The queue between correlation and aggregation: correlation puts finished transaction trees and
 * LWMD data on it, the aggregation threads take them off.  Registered as a module object so the
 * correlator and the aggregator share it.  When it is full, correlation waits.
 */
public class AggregationQueue extends MonitoredQueue
{
    /**
     * Number of queued objects at which correlation waits for aggregation.
     */
    public static final int MAX_QUEUE_SIZE = 10000;

    @PicoConstructor
    public AggregationQueue()
    {
        super("aggregation queue", "objects", MAX_QUEUE_SIZE);
    }
}
