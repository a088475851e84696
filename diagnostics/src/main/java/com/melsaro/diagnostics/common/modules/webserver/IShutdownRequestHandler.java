package com.melsaro.diagnostics.common.modules.webserver;

public interface IShutdownRequestHandler
{
    /**
     * Signals that we're being asked to shutdown remotely.
     * @param reason
     * @param force if true, please disregard any "please wait" logic & just shutdown
     */
    public void handleShutdownRequest(StringBuffer reason, boolean force);
}
