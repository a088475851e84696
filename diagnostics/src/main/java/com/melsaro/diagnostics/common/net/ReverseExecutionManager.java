package com.melsaro.diagnostics.common.net;

import java.io.IOException;

/**
 * What a remote component needs of the reverse-HTTP server: whether a remote host keeps a
 * reverse connection open, and the URL through which requests to it are sent.
 */
public interface ReverseExecutionManager {

    /**
     * @param oid the object id of the remote host
     * @return true if the host polls this server for commands
     */
    boolean hasConnectionTo(String oid);

    /**
     * @return the URL prefix for requests sent through the reverse connection
     */
    String getReverseURL() throws IOException;
}
