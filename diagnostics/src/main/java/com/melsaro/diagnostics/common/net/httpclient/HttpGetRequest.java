package com.melsaro.diagnostics.common.net.httpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An HTTP GET request.
 */
public class HttpGetRequest extends HttpRequest {
    /**
     * Build the request headers.
     *
     * @param os the stream to write the headers to.
     * @throws IOException if there is an error converting the headers to a stream.
     */
    protected void buildRequest(OutputStream os) throws IOException {
        // No Content-Length is sent, so the request ends at the blank line.
        PrintWriter writer = new PrintWriter(os);
        writer.print("GET ");
        writer.print(path);
        writer.print(" HTTP/1.1\r\n");

        connection.appendRequestHeaders(writer);
        agent.appendHeaders(writer);

        // This blank line ends the headers. Flushing pushes the text into os before the caller
        // copies it.
        writer.print("\r\n");
        writer.flush();
    }

    protected HttpGetRequest(HttpAgent agent, HttpConnection connection, String path) throws IOException {
        super(agent, connection, path);
    }
}
