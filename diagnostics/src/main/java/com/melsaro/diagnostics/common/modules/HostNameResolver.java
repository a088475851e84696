/*
 * Supplies the local host name, either from the registered_hostname property or from a lookup on a
 * background daemon thread. The constructor fixes a deadline, initialize applies any configured
 * name and starts the thread, and run does the lookup once the module loader is initialized. One
 * monitor-guarded field holds the name: setHostName fills it and wakes waiters, getHostName reads
 * it without blocking, and getHostNameAndWait blocks until it is set or the deadline passes.
 */
package com.melsaro.diagnostics.common.modules;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.CanonicalHostName;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostNameResolver extends AbstractModuleObject implements Runnable {
    public static final String INITIAL_HOST_NAME = "(unknownhost)";
    public static final String HOST_NAME_PROPERTY = "registered_hostname";
    public static final String TIMEOUT_PROPERTY = "host.name.lookup.timeout";
    /**
     * Holds the INITIAL_HOST_NAME object until a name is set; checks compare by identity, so a
     * configured string spelled the same is not taken as unset.
     */
    private String hostName = INITIAL_HOST_NAME;
    public final long maxWaitTimestamp;

    public HostNameResolver(PropertiesUtil props) {
        // The deadline is absolute and counts from construction: with the 30 second default, a
        // caller waiting 10 seconds after construction blocks at most 20 seconds.
        maxWaitTimestamp = (System.currentTimeMillis() + props.getTimeDurationProperty(TIMEOUT_PROPERTY, DEFAULT_TIMEOUT_MILLISECOND));
    }
        
    public void initialize(IModule module) {
        super.initialize(module);
        PropertiesUtil props = module.getModuleProperties();
         
        String propertyHostName = props.getProperty(HOST_NAME_PROPERTY, null);
        if (propertyHostName != null && propertyHostName.length() > 0) {
            Loggers.COMMON.info(new StringBuffer().append("Host name manually configured to: ").append(propertyHostName).toString());
            setHostName(propertyHostName);
        }

        Thread thread = new Thread(this, "Name resolver");
        thread.setDaemon(true);
        thread.start();
    }
    
    private synchronized void setHostName(String aHostName) {
        // Only the first name is kept, so a configured name is not replaced by the later lookup
        // result; notifyAll still runs to release any waiters.
        if (INITIAL_HOST_NAME == hostName)
            hostName = aHostName;
        notifyAll();
    }
    
    public synchronized String getHostName() {
        if (INITIAL_HOST_NAME == hostName)
            return null;
        else
            return hostName;
    }
    
    public synchronized String getHostNameAndWait() {
        if (INITIAL_HOST_NAME == hostName) {
            long remaining = maxWaitTimestamp - System.currentTimeMillis();
            if (remaining > 0) {
                try {
                    wait(remaining);
                } catch (InterruptedException ie) { /* do nothing */ }
            }
            // Still unset after the wait, so the field becomes null; later calls then return null
            // without waiting, and setHostName no longer replaces it.
            if (INITIAL_HOST_NAME == hostName) {
                hostName = null;
                Loggers.COMMON.warning("Host Name lookup timed out!");
            }
        }
        return hostName;
    }
    
    public void run() {
        String tmpHostName = null;
        // The lookup does not start until the module loader has finished initializing.
        getModuleLoader().waitUntilInitialized();
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            if (localhost == null)
                Loggers.COMMON.warning("InetAddress.getLocalHost() returned null!");
            else {
                try {
                    CanonicalHostName cHostName = new CanonicalHostName();
                    tmpHostName = cHostName.getCanonicalHostName(localhost);
                }
                catch (Throwable t) { // just in case something screws up
                    // Any failure of the canonical lookup falls back to the plain host name of the
                    // same address.
                    tmpHostName = localhost.getHostName();
                }
                Loggers.COMMON.info(new StringBuffer().append("Booting on ").append(tmpHostName).append(" [").append(localhost.getHostAddress()).append("]").toString());
            }
        } catch (UnknownHostException uhe) {
            Loggers.COMMON.warning("Unable to resolve local host name.", uhe);
        }
        if (tmpHostName != null)
            setHostName(tmpHostName);
    }
    
    static final long DEFAULT_TIMEOUT_MILLISECOND = 30 * 1000;      // default timeout = 30 seconds
    
}
