package com.melsaro.diagnostics.common.net.link.api;

import java.io.IOException;

/**
 * This is a special Exception that is thrown by the <code>getRemoteAgentNamed()</code>
 * method on <code>ILink</code> objects if a requested remote agent is not found.
 */
public class AgentNotFoundException extends IOException {
    /**
     * Constructor of the exception, with no detailed message.
     */
    public AgentNotFoundException() {
        // The message is an empty string rather than null, so getMessage() never returns null for
        // this exception.
        this("");
    }
    
    /**
     * Constructor of the exception, specifying a detailed message.
     */
    public AgentNotFoundException(String message) {
        super(message);
    }
}
