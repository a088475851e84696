/*
 * Thread whose three constructors each pass their arguments to Thread and then mark it as a
 * daemon, so it never keeps the JVM running alone.
 */
package com.melsaro.opal.capture.util;

/**
 * Thread that is always created as a daemon.
 */
public class ProbeThread extends Thread {
    public ProbeThread(Runnable target, String name)
    {
        super(target, name);
        // Done in the constructor because setDaemon throws IllegalThreadStateException once the
        // thread has started.
        setDaemon(true);
    }

    public ProbeThread(Runnable target)
    {
        super(target);
        setDaemon(true);
    }

    public ProbeThread(String name)
    {
        super(name);
        setDaemon(true);
    }
}
