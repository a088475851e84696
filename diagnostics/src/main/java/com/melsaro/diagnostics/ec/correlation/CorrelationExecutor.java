/*
 * Creates the pool that runs correlation tasks: submitted work waits in an unbounded LinkedQueue,
 * and when the configured thread count is positive the pool is pinned to exactly that many
 * threads, all started up front.
 */
package com.melsaro.diagnostics.ec.correlation;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class CorrelationExecutor extends PooledExecutor
{
    public CorrelationExecutor(PropertiesUtil properties)
    {
        super(new LinkedQueue());

        setThreadFactory(new CorrelatorThreadFactory());

        // Defaults to 2; a zero or negative value skips the block, leaving PooledExecutor's own
        // size limits and starting no threads.
        int correlationThreadCount = properties.getProperty(
            "correlation.max.thread.count", 2);
        if (correlationThreadCount > 0)
        {
            // create the scheduler thread pool
            setMaximumPoolSize(correlationThreadCount);
            setMinimumPoolSize(correlationThreadCount);
            setKeepAliveTime(-1); // don't drop idle threads after keepAlive time
                                  // expires...
            createThreads(correlationThreadCount);
        }

    }

    private static class CorrelatorThreadFactory implements ThreadFactory
    {
        private synchronized static int nextThreadNum()
        {
            return threadInitNumber++;
        }

        private static int threadInitNumber = 0;

        public Thread newThread(Runnable command)
        {
            // The counter is static, so names such as Correlator-0 and Correlator-1 keep rising
            // across every pool that uses this factory.
            int threadNumber = nextThreadNum();
            return new Thread(command, "Correlator-" + threadNumber);
        }

    }

}
