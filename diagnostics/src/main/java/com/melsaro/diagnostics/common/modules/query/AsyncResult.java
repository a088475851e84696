package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.net.httpProxy.api.ReverseCommand;

/**
 * Alows access to asynchronously issued commands.
 */
public interface AsyncResult {
    /**
     * After calling the async execute method, returns a ReverseResponse
     * when the results are available. Will return null if getMaxRequestWaitTime
     * milliseconds pass without a response. 
     *
     * @param maxTimeToWait in milliseconds
     * @return the response from the destination server or null 
     */
    ReverseResponse getResult(long maxTimeToWait);

    /**
     * Returns the ReverseCommand corresponding to this result.  This property is used
     * for error handling.
     *
     * @return the ReverseCommand.
     */
    ReverseCommand getCommand();
}
