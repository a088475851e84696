package com.melsaro.diagnostics.common.modules.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MonitoredQueueTest {

    /**
     * Two producers and two consumers share a queue of one slot; every item put must be taken
     * and every thread must finish.
     */
    @Test(timeout = 60000)
    public void producersAndConsumersOnOneSlotAllFinish() throws Exception {
        final MonitoredQueue queue = new MonitoredQueue(1);
        final int items = 2000;
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            final boolean producer = i % 2 == 0;
            threads[i] = new Thread() {
                public void run() {
                    try {
                        for (int n = 0; n < items; n++) {
                            if (producer)
                                queue.enqueue(Integer.valueOf(n));
                            else
                                queue.dequeue();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
            threads[i].setDaemon(true);
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join(10000);
            assertFalse("a producer or consumer still waits", t.isAlive());
        }
        assertEquals(2L * items, queue.longValue());
    }
}
