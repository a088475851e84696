package com.melsaro.diagnostics.common.net.httpProxy.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.server.Request;

public interface ReverseExecutionManager extends com.melsaro.diagnostics.common.net.ReverseExecutionManager {

    /**
     * Send a single command to a remote host for execution as a asynchronous operation
     *
     * @param command       a command describing the object for which reverse profiling is requested
     * @param handleReplyUsing the handler for the reply
     */
    public AsyncResult executeAsyncCommand(final ReverseCommand command, final HttpResultHandler handleReplyUsing);

    public byte[] executeByteArrayCommand(final ReverseCommand command) throws IOException;

    public Object executeSerializedObjectCommand(final ReverseCommand command) throws IOException;

    /**
     * Wait for all the executions to complete or for the timeout duration to pass.
     *
     * @param handleMe    an array of the asynchronous completion objects which should each be waited on collectively
     * @param waitTimeout the maximum duration to wait for the completion of ALL the operations
     *
     * @return true if all the results were waited for within the timeout .... otherwise false
     */
    public boolean waitForAll(final List<AsyncResult> handleMe, final long waitTimeout);

    /**
     * Retrieves the maximum duration purposed for waiting for the
     * completion of an asynchronous request.
     *
     * @return the wait time for asynchronous request completion
     */
    public long getMaxRequestWaitTime();

    /**
     * Extracts request fields into a name-to-value map.
     */
    public HashMap<String, String> getFieldsFromRequest(Request baseRequest);


    /**
     * Builds a command from a sequence number, reply URL, target oid, body bytes and extra fields.
     */
    public ReverseCommand createCommand(String sequenceNumber,
                                        final String replyURL,
                                        String targetOid,
                                        byte[] content,
                                        HashMap<String,String> map);

    /**
     * Runs the command and delivers its reply to the handler.
     */
    public void executeCommand(ReverseCommand aCommand,HttpResultHandler handler);

}
