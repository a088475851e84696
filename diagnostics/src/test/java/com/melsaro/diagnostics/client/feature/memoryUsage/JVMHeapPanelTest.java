package com.melsaro.diagnostics.client.feature.memoryUsage;

import com.melsaro.diagnostics.client.feature.debuggingSupport.LocalDataSource;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The memory usage view polls its data source on a thread of its own while it is started.
 */
public class JVMHeapPanelTest {

    private JVMHeapPanel panel;

    @Test
    public void stopLetsTheFetchUnderWayFinishThenEndsThePollingAndStartPollsAgain() throws Exception {
        final CountDownLatch inFetch = new CountDownLatch(1);
        final AtomicBoolean answered = new AtomicBoolean();
        final AtomicInteger metricsFetches = new AtomicInteger();
        // the probe is slow to answer the polling thread's layer fetch
        panel = new JVMHeapPanel(new LocalDataSource() {
            public boolean fetchLayerTrend() {
                if (Thread.currentThread() == panel.updateThread) {
                    inFetch.countDown();
                    while (!answered.get()) {
                        LockSupport.parkNanos(1000000);
                    }
                }
                return false;
            }

            public boolean fetchMetrics() {
                metricsFetches.incrementAndGet();
                return false;
            }
        }, null, ResourceManager.getResourceManager(ResourceManagerKey.class));
        panel.start();
        inFetch.await();
        Thread poller = panel.updateThread;
        panel.stop();
        answered.set(true);
        poller.join(5000);
        assertFalse(poller.isAlive());
        // the fetch under way when the panel stopped ran to its end: its metrics were fetched too
        assertEquals(2, metricsFetches.get());

        panel.start();
        assertTrue(panel.updateThread.isAlive());
        panel.stop();
    }
}
