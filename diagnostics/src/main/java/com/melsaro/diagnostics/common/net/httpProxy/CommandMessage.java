/*
 * Wraps an HttpCommand with the identifier of the destination it is addressed to, so one request
 * can be readdressed without changing its query, method, body or header fields.
 */
package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.net.httpProxy.api.ReverseCommand;

import java.util.Map;

/**
 * Command message that encodes the parameters of a desired request in portable form,
 * together with the identifier of its destination.
 */

public class CommandMessage extends HttpCommand implements ReverseCommand {
    private static final long serialVersionUID = 6857429231448311151L;
    final String destinationOid;

    /**
     * The error form has no destination; the superclass rejects non-error codes and empty
     * messages.
     */
    public CommandMessage(int responseCode, String errorMsg) {
        super(responseCode, errorMsg);
        destinationOid = null;
    }

    public CommandMessage(String oid, String query, String requestMethod, byte[] requestBody, Map<String, String> fields) {
        super(query, requestMethod, requestBody, fields);
        destinationOid = oid;
    }

    public String getDestinationOid() {
        return destinationOid;
    }

    /**
     * Goes through the public constructor, so the copy draws a fresh unique id instead of keeping
     * this one's; the same fields map object is passed along.
     */
    public ReverseCommand retarget(String oid) {
        return new CommandMessage(oid, query, requestMethod, requestBody, fields);
    }

    public String toString() {
        return "ReverseCommand{" +
                "destinationOid='" + destinationOid + "'" +
                ", query='" + query + "'" +
                "}";
    }
}
