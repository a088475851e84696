package com.melsaro.diagnostics.common.modules.webserver;

/**
 * An object that supports being "pinged" - i.e., where we can determine at a point in time if it's ready 
 * to accept requests.
 */
public interface IPingableObject {
    /**
     * Implementations should return normally when ready; AbstractWebServerModule does nothing
     * here, so its ping always succeeds.
     */
    void ping();
}
