package com.melsaro.diagnostics.common.net.link.api;

/**
 * This specifies a failure during the usage of a link.
 */
public class LinkFailure extends RuntimeException {
    /**
     * Constructor of the exception, with no detailed message.
     */
    public LinkFailure() {
        // Uses an empty message, not null, the same as AgentNotFoundException.
        this("");
    }

    /**
     * Constructor of the exception, specifying a detailed message.
     */
    public LinkFailure(String message) {
        super(message);
    }
}
