/*
 * A counting semaphore built on the object monitor. release adds a permit and wakes one waiter,
 * aquire blocks until a permit exists, and attempt waits at most a given number of milliseconds.
 */
package com.melsaro.diagnostics.common.util;

public class Mutex {
	
    protected long permits;

    public Mutex(long initialPermits) {
        permits = initialPermits; 
    }

    public synchronized void release() {
        permits++;
        notify(); 
    }

    public void aquire() throws InterruptedException {
        // Checking for interruption before locking lets an interrupted caller fail without taking
        // a permit.
        if (Thread.interrupted()) throw new InterruptedException();
        synchronized(this) {
            try {
                while (permits <= 0L) wait(); // wait until permitted
                --permits;
            }
            catch (InterruptedException ex) { 
                // Passes on a notification this thread may have consumed to another waiter, so a
                // released permit is not left unclaimed.
                notify(); // propagate to a non-interrupted thread
                throw ex; 
            }
        }
    }

    public boolean attempt(long msec) throws InterruptedException {
        if (Thread.interrupted()) throw new InterruptedException();
        synchronized (this) {
            if (permits > 0L) {
                --permits;
                return true;
            }
            else if (msec <= 0L) return false;
            else {
                try {
                    long startTime = System.currentTimeMillis();
                    long waitTime = msec;
                    for(;;) {
                        wait(waitTime);
                        if (permits > 0L) {
                            --permits;
                            return true;
                        }
                        else {
                            long now = System.currentTimeMillis();
                            // The wait budget shrinks by the time already spent: with msec 500 and
                            // 200 ms elapsed, 300 ms remain. A wakeup without a permit loops
                            // again.
                            waitTime = msec - (now - startTime);
                            if (waitTime <= 0L) return false;
                        }
                    }
                }
                catch (InterruptedException ex) { 
                    notify(); 
                    throw ex; 
                }
            }
        }
    }
}
