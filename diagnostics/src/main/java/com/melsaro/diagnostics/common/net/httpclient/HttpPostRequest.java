/*
 * Builds an HTTP/1.1 POST message whose headers and optional body go into one ByteBuffer for
 * HttpRequest.sendRequest to write. The constructors record a slice of the caller's array;
 * buildRequest renders the request line and headers through buildRequest(OutputStream), copies
 * them and the slice into a buffer sized to fit both, and then clears the body reference.
 */
package com.melsaro.diagnostics.common.net.httpclient;

import com.melsaro.diagnostics.common.io.ByteBufferManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An HTTP POST request.
 */
public class HttpPostRequest extends HttpRequest {
    /**
     * Null omits the Content-Type header.
     */
    private final String contentType;
    /**
     * dataOffset and dataLength select the slice of data that is sent and counted in
     * Content-Length.
     */
    private final int dataLength;
    private final int dataOffset;

    private byte[] data;

    /**
     * Overrides the base version to append the body after the headers.
     */
    protected void buildRequest() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        buildRequest(os);
        byte[] bytes = os.toByteArray();
        // Example: 120 header bytes and a 30-byte slice give a 150-byte buffer.
        int length = bytes.length;
        if (null != data) {
            length += dataLength;
        }
        writeBuffer = ByteBufferManager.allocateBuffer(length, 0);
        writeBuffer.put(bytes);
        if (null != data) {
            writeBuffer.put(data, dataOffset, dataLength);
        }
        // Flip sets position 0 and the limit to the bytes put, so sendRequest writes from the
        // start.
        writeBuffer.flip();
        // Drops the reference to the caller's array once its slice is copied.
        data = null;
    }

    /**
     * Build the request.
     *
     * @param os the output buffer.
     * @throws IOException on error.
     */
    protected void buildRequest(OutputStream os) throws IOException {
        PrintWriter writer = new PrintWriter(os);
        writer.print("POST ");
        writer.print(path);
        writer.print(" HTTP/1.1\r\n");

        connection.appendRequestHeaders(writer);
        agent.appendHeaders(writer);

        if (null != contentType) {
            writer.print("Content-Type: ");
            writer.print(contentType);
            writer.print("\r\n");
        }

        writer.print("Content-Length: ");
        // Content-Length reports the slice length, not the array length; without data it is 0.
        if (null != data) {
            writer.print(dataLength);
        }
        else {
            writer.print("0");
        }
        writer.print("\r\n");
        writer.print("\r\n");

        writer.flush();
    }

    protected HttpPostRequest(HttpAgent agent, HttpConnection connection, String path, String contentType,
                              byte[] data) throws IOException {
        // Sends the whole array; data must be non-null here because its length is read.
        this(agent, connection, path, contentType, data, 0, data.length);
    }

    protected HttpPostRequest(HttpAgent agent, HttpConnection connection, String path, String contentType,
                              byte[] data, int offset, int length) throws IOException {
        super(agent, connection, path);
        this.contentType = contentType;
        this.data = data;
        this.dataOffset = offset;
        this.dataLength = length;
    }
}
