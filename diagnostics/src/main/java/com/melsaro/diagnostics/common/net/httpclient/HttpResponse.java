/*
 * Collects one HTTP response: status, headers and body arrive through the package-private setters
 * and addResponseData, and requestComplete or requestFailed ends it and wakes one thread waiting
 * on this object. getBytes works only after completion; it rethrows a recorded failure and
 * otherwise returns the body trimmed to the bytes actually received.
 */
package com.melsaro.diagnostics.common.net.httpclient;

import com.melsaro.diagnostics.common.util.collections.CIHashMap;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HttpResponse {
    private final CIHashMap headers;  // case-insensitive key HashMap

    private int statusCode = -1;

    private String statusMessage;

    /**
     * -1 means unknown, so the first buffer is sized from the first chunk alone.
     */
    private int contentLength;

    private boolean isComplete;  // has response been completely read.

    private IOException responseException;

    private byte[] responseBody;

    /**
     * Count of valid bytes in responseBody; the array can be longer.
     */
    private int responseBodyIdx; // byte idx to append to.

    private final HttpRequest request;

    void addCookie(String key, String value) {
        request.agent.addCookie(key, value);
    }

    void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public String getHeader(String key) {
        return (String) this.headers.get(key);
    }

    public boolean isComplete() {
        return isComplete;
    }

    void setStatus(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public void setContentLength(int lenth) {
        this.contentLength = lenth;
    }

    public String toString() {
        return new StringBuffer().append("status: ").append(statusCode).toString();
    }

    /**
     * The failure is stored before completion is signalled, so a woken waiter sees it through
     * getBytes.
     */
    synchronized void requestFailed(IOException ex) {
        this.responseException = ex;
        requestComplete();
    }

    synchronized void requestComplete() {
        this.isComplete = true;

        this.notify();

    }

    public byte[] getBytes() throws IOException {
        if (!isComplete()) {
            throw new IllegalStateException("request not complete");
        }
        if (responseException != null) {
            throw responseException;
        }

        // Example: content length 100 with 60 bytes received gives a new 60-byte array, which
        // replaces the old one so later calls skip the copy; with no data ever added this returns
        // null.
        if (this.responseBody != null && this.responseBodyIdx != this.responseBody.length) {
            byte[] newBody = new byte[this.responseBodyIdx];
            System.arraycopy(this.responseBody, 0, newBody, 0, this.responseBodyIdx);
            this.responseBody = newBody;
        }
        return responseBody;
    }

    void addResponseData(ByteBuffer data) {
        if (isComplete()) {
            throw new IllegalStateException("request already complete, can not add more data");
        }

        int newLen = data.remaining();
        if (responseBody == null) {
            // The first chunk sizes the buffer to the larger of its own length and the declared
            // content length.
            this.responseBody = new byte[Math.max(newLen, contentLength)];
        }

        // allow expanding if more than content-length is received.
        if (responseBodyIdx + newLen > responseBody.length) {
            // Grows to exactly the needed size: a 100-byte buffer holding 80 bytes plus a 40-byte
            // chunk becomes a 120-byte array.
            byte[] newBody = new byte[this.responseBodyIdx + newLen];
            System.arraycopy(this.responseBody, 0, newBody, 0, this.responseBodyIdx);
            this.responseBody = newBody;
        }

        data.get(this.responseBody, this.responseBodyIdx, data.remaining());
        this.responseBodyIdx += newLen;
    }

    HttpResponse(HttpRequest request) {
        this.request = request;
        this.headers = new CIHashMap();
        this.isComplete = false;

        this.contentLength = -1;
    }
}
