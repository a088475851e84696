package com.melsaro.diagnostics.common.net.httpProxy.api;

/**
 * Handle to a reverse command running asynchronously. It can be waited on, queried for its
 * command, and closed.
 */
public interface AsyncResult {

    /**
     * Waits for the result to complete.
     *
     * @param timeout the maximum time to wait
     * @return {@code true} if the task completed, {@code false} otherwise (timeout).
     */
    public boolean waitForCompletion(final long timeout);

    public ReverseCommand getCommand();

    public void close();

    public boolean isClosed();
}
