package com.melsaro.diagnostics.common.modules.query;

/**
 * The answer to a command executed in reverse: the destination server's response body, or an
 * error when the command could not be carried out.
 */
public interface ReverseResponse {

    /** @return true when the command failed and there is no response from the destination server */
    boolean isError();

    /** @return the body of the destination server's response */
    byte[] getResponseBody();
}
