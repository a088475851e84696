/*
 * Declares how callers obtain the commanding RemoteServer and the RemoteRegistrar.
 */
package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;

public interface IServerLocator {

    public RemoteServer getServer();
    public RemoteRegistrar getRegistrar();

    /**
     * Placeholder locator: both getters throw UnsupportedOperationException instead of returning
     * anything.
     */
    static class Unsupported implements IServerLocator {

        public RemoteServer getServer() {
            throw new UnsupportedOperationException();
        }

        public RemoteRegistrar getRegistrar() {
            throw new UnsupportedOperationException();
        }
    }
}
