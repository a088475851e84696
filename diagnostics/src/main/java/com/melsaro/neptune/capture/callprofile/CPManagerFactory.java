/*
 * Keeps a registry of call profile managers keyed by queue name. CallProfileManager constructors
 * fill it, and callers read it by queue name or as a whole.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CPManagerFactory {
    Map<IFlushableQueue.FlushableQueueName, ICallProfileManager> cpManagers;

    public CPManagerFactory() {
        cpManagers = new HashMap<IFlushableQueue.FlushableQueueName, ICallProfileManager>();
    }

    public void register(ICallProfileManager manager) {
        // A second manager with the same queue name replaces the first.
        cpManagers.put(manager.getQueueName(), manager);
    }

    public ICallProfileManager getCPManager(IFlushableQueue.FlushableQueueName qName) {
        // Returns null when no manager has registered for qName.
        return cpManagers.get(qName);
    }

    public Collection<ICallProfileManager> getAllCPManagers() {
        // This is the map's live view, so later registrations show up in it.
        return cpManagers.values();
    }
}
