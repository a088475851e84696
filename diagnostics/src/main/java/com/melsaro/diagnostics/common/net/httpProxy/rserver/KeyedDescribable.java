package com.melsaro.diagnostics.common.net.httpProxy.rserver;

/**
 * This interface is here for use on things that contain a key (String or
 * otherwise) and a definition for human consumption.  The original usecase
 * for this interface is for listing open connections on a page.
 */
public interface KeyedDescribable<KEY> {
    /**
     * KEY is generic, so the key need not be a String.
     */
    public KEY getKey();
    /**
     * Text meant for people to read.
     */
    public String getDescription();
}
