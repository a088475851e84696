package com.melsaro.diagnostics.common.net.server;

/**
 * When the commander's Url property changes, this method gets
 * called to allow the setter to get the new url.
 */
public interface ICommanderUrlSetter {

    /**
     * Called through ServerLocator.resetServer on whichever setter was last registered; the
     * ServerLocator's own version does nothing.
     */
    public void resetCommandingServerUrl();
}
