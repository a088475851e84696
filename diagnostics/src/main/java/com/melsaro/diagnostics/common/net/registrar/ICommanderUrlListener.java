package com.melsaro.diagnostics.common.net.registrar;

/**
 * Told by the ServerLocator when the commander URL changes.
 */
public interface ICommanderUrlListener {

    /**
     * @param url the new commander URL
     */
    void notifyCommanderUrlChanged(String url);
}
