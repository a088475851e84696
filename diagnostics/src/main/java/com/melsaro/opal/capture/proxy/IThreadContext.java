/*
 * Declares per-thread value storage in two maps, thread and probe, with get, get-and-remove and
 * map access that takes a create flag. It also declares parking and resuming fragments by location
 * and transaction ID, switching diagnostic monitoring off or back on, and access to the
 * thread-local context.
 */
package com.melsaro.opal.capture.proxy;

import java.util.HashMap;

public interface IThreadContext {
    public Object getThreadContextValue(String key);
    public Object getProbeContextValue(String key);
    public Object getAndRemoveThreadContextValue(String key);
    public Object getAndRemoveProbeContextValue(String key);
    public HashMap getThreadContextMap(boolean create);
    public HashMap getProbeContextMap(boolean create);
    
    public void parkFragment(Location location,Object transID);
    public void resumeFragment(Location location,Object transID);
    public void disableDiagMonitoring();
    public void cancelDiagMonitoringDisablement();
    public boolean insideFragment();
    public IThreadLocalContext getThreadLocalContext();
}
