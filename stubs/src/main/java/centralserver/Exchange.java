/*
 * Part of the stand-in for the central diagnostics server (see CentralServerStandIn): one HTTP/1.1
 * request read from a socket and the reply written back to it, in plain Java. The reply's header
 * names go out as given, since the enterprise client looks its reply's "Content-Type" up by that
 * exact name.
 */
package centralserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Exchange {

    private final Socket socket;
    private final String method;
    private final URI uri;
    private final Headers requestHeaders;
    private final byte[] requestBody;
    private final Headers responseHeaders = new Headers();
    private final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
    private int status = 500;
    private boolean sent;

    private Exchange(Socket socket, String method, URI uri, Headers requestHeaders, byte[] requestBody) {
        this.socket = socket;
        this.method = method;
        this.uri = uri;
        this.requestHeaders = requestHeaders;
        this.requestBody = requestBody;
    }

    /** Reads the request on the socket; null when the caller closed it before sending one. */
    static Exchange read(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        if (null == requestLine || requestLine.length() == 0) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("Bad request line: " + requestLine);
        }
        Headers headers = new Headers();
        for (String line = readLine(in); null != line && line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        byte[] body;
        String length = headers.getFirst("Content-Length");
        if ("chunked".equalsIgnoreCase(headers.getFirst("Transfer-Encoding"))) {
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                chunks.write(readFully(in, size));
                readLine(in);
            }
            for (String line = readLine(in); null != line && line.length() > 0; line = readLine(in)) {
                // a trailer field
            }
            body = chunks.toByteArray();
        } else {
            body = readFully(in, null == length ? 0 : Integer.parseInt(length.trim()));
        }
        try {
            return new Exchange(socket, parts[0], new URI(parts[1]), headers, body);
        } catch (URISyntaxException e) {
            throw new IOException("Bad request target: " + parts[1]);
        }
    }

    String getRequestMethod() {
        return method;
    }

    URI getRequestURI() {
        return uri;
    }

    Headers getRequestHeaders() {
        return requestHeaders;
    }

    InputStream getRequestBody() {
        return new ByteArrayInputStream(requestBody);
    }

    Headers getResponseHeaders() {
        return responseHeaders;
    }

    /** Sets the reply's status; the length is taken from what is written to the body. */
    void sendResponseHeaders(int status, long length) {
        this.status = status;
    }

    OutputStream getResponseBody() {
        return responseBody;
    }

    /** Writes the reply (once) and closes the connection. */
    void close() throws IOException {
        if (sent) {
            return;
        }
        sent = true;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status))
                .append("\r\n");
        for (Map.Entry<String, String> header : responseHeaders.values.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(responseBody.size()).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        responseBody.writeTo(out);
        out.flush();
        socket.close();
    }

    private static String reason(int status) {
        switch (status) {
        case 200:
            return "OK";
        case 400:
            return "Bad Request";
        case 401:
            return "Unauthorized";
        case 403:
            return "Forbidden";
        case 404:
            return "Not Found";
        case 500:
            return "Internal Server Error";
        case 501:
            return "Not Implemented";
        case 502:
            return "Bad Gateway";
        case 503:
            return "Service Unavailable";
        default:
            return "Status " + status;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
            b = in.read();
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new IOException("Request body ends after " + read + " of " + length + " bytes");
            }
            read += n;
        }
        return bytes;
    }

    /** Header fields: names kept as given, looked up ignoring case. */
    static class Headers {
        private final Map<String, String> values = new LinkedHashMap<String, String>();

        String getFirst(String name) {
            for (Map.Entry<String, String> header : values.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }

        void set(String name, String value) {
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    values.remove(key);
                    break;
                }
            }
            values.put(name, value);
        }
    }
}
