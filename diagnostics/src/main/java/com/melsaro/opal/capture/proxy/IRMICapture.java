/*
 * Declares RMI operations: proxying a remote object for a location, static setup for a server
 * class, and invoking server methods by method hash.
 */
package com.melsaro.opal.capture.proxy;

import java.rmi.RemoteException;

public interface IRMICapture {

    public Object proxyRemote(
        Object remote,
        Location loc
    );

    public void serverStaticInit(Class serverClass);
    public Object serverInvoke(Object serverInstance, long methodHash, byte[] sig, Object[] args, Location location) throws RemoteException;
    
}
