package com.melsaro.diagnostics.common.net.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An HTTP request, converts itself into a stream of bytes.
 */
public abstract class HttpRequest {
    final HttpAgent agent;
    final HttpConnection connection;
    final HttpResponse response;
    protected String path;
    protected ByteBuffer writeBuffer;

    /**
     * Build the request headers and set data to write to byte buffer.
     *
     * @throws IOException
     */
    protected void buildRequest() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        buildRequest(os);
        // The base request has no body, so only the header bytes are wrapped.
        writeBuffer = ByteBuffer.wrap(os.toByteArray());
    }

    /**
     * Build the request.
     *
     * @param os the output buffer.
     * @throws IOException on error.
     */
    protected abstract void buildRequest(OutputStream os) throws IOException;

    /**
     * Write the bytebuffer to the connection.
     *
     * @return true if done writing, false otherwise.
     * @throws IOException on error.
     */
    public boolean sendRequest() throws IOException {
        // A finished or empty buffer should never be sent again. The connection stops calling this
        // once remaining reaches 0.
        if (writeBuffer.remaining() == 0) {
            throw new IllegalStateException("no data to send");
        }
        // On a non-blocking channel this may write only part of the buffer, and the caller retries
        // on the next write-ready event.
        connection.write(writeBuffer);
        boolean doneWriting = writeBuffer.remaining() == 0;
        return doneWriting;
    }

    /**
     * Wait until the response is complete or the agent's request timeout passes.
     *
     * @return the completed response.
     */
    public HttpResponse getResponse() throws IOException {
        long requestTimeout = agent.getRequestTimeout();
        long requestTimeoutTime = System.currentTimeMillis() + requestTimeout;
        // The response object is the monitor, so whatever completes it has to notify on this
        // object to wake the waiter.
        synchronized (response) {
            while (!response.isComplete()) {
                try {
                    // Each wakeup, including a spurious one or an interrupt, recomputes the time
                    // left against the one fixed deadline.
                    long waitTime = requestTimeoutTime - System.currentTimeMillis();
                    if (0 >= waitTime) {
                        throw new IOException("request timed out after " + requestTimeout + "ms");
                    }
                    response.wait(waitTime);
                }
                catch (InterruptedException ie) {
                    //  keep waiting
                }
            }
        }
        return response;
    }

    /**
     * Get the agent that made this request.
     *
     * @return the HttpAgent.
     */
    public HttpAgent getAgent() {
        return agent;
    }

    protected HttpRequest(HttpAgent agent, HttpConnection connection, String path) throws IOException {
        this.agent = agent;
        this.connection = connection;
        this.path = path;
        this.response = new HttpResponse(this);
    }
}
