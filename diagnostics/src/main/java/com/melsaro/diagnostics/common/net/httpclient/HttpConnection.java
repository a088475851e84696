/*
 * Runs one reusable HTTP/1.1 connection over a non-blocking SocketChannel as a state machine.
 * HttpClient's selector calls doIO, which connects, writes the current request's bytes and then
 * parses the response status line, headers and body a read at a time. Requests are queued by
 * enqueueRequest and taken in FIFO order by moveToNextRequest, which changeState also calls
 * whenever no request is current. Each transition in changeState checks the old state and
 * re-registers the channel for the selector interest it needs next. Parser state (responseState,
 * headerStrings, headerStringIdx, contentLength) persists between reads, so a line or chunk split
 * across packets resumes where it stopped, and an idle connection gets a deadline after which
 * timeout closes it.
 */
package com.melsaro.diagnostics.common.net.httpclient;

import com.melsaro.diagnostics.common.io.ByteBufferManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP Connection.  Maintains the TCP channel to the webserver.
 */
class HttpConnection {
    /**
     * Protocol codes also index DEFAULT_PORTS.
     */
    public static final int PROTOCOL_UNKNOWN = 0;
    public static final int PROTOCOL_HTTP = 1;
    public static final int PROTOCOL_HTTPS = 2;

    /**
     * Indexed by protocol code; the unknown protocol maps to -1.
     */
    public static final int[] DEFAULT_PORTS = new int[]{-1, 80, 443};

    /**
     * Connection states in the order one request passes through them; STATE_NAMES is indexed by
     * these values for logging.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_WRITING = 3;
    public static final int STATE_DONE_WRITING = 4;
    public static final int STATE_READING = 5;
    public static final int STATE_DONE_READING = 6;

    public static final String[] STATE_NAMES = new String[]{
        "disconnected",
        "connecting",
        "connected",
        "writing",
        "done writing",
        "reading",
        "done reading",
        "finished"
    };

    /**
     * Response parser phases; handleResponseData dispatches on them and RSTATE_NAMES is indexed by
     * them.
     */
    private static final int RSTATE_STATUS = 0;
    private static final int RSTATE_HEADERS = 1;
    private static final int RSTATE_BODY = 2;
    private static final int RSTATE_TRAILERS = 3;
    private static final int RSTATE_DONE = 4;

    public static final String[] RSTATE_NAMES = new String[]{"status line parsing", "header parsing",
        "body parsing", "trailer parsing", "done"};

    /**
     * Body framing modes chosen by setResponseTransferEncoding; TE_NONE passes all bytes through
     * until the server ends the stream.
     */
    private static final int TE_NONE = 0;
    private static final int TE_CONTENT_LENGTH = 1;
    private static final int TE_CHUNKED = 2;

    private static final String[] TE_NAMES = new String[]{"unknown", "content length", "chunked"};

    private int state;
    private SocketChannel channel;
    private SelectionKey selectionKey;
    private InetSocketAddress serverAddress;
    /**
     * Absolute millisecond deadline for the idle timeout; Long.MAX_VALUE while a request is in
     * progress or after a timeout fired.
     */
    private long timeoutTime;
    private HttpRequest currentRequest;
    /**
     * FIFO queue of HttpRequest objects waiting for this connection; the head is removed when it
     * becomes currentRequest.
     */
    private final List requests;
    /**
     * Reused for every read; allocated when the connection reaches STATE_CONNECTED.
     */
    private ByteBuffer readBuffer;
    /**
     * Three buffers collecting the parts of the line being parsed: version, code and reason of a
     * status line, key and value of a header, or the size of a chunk.
     */
    private final StringBuffer[] headerStrings;
    /**
     * Which of headerStrings receives characters; advanced on separators and kept across reads.
     */
    private int headerStringIdx;
    private int responseState;
    private int responseTransferEncoding;
    /**
     * Body bytes still expected: the whole body for Content-Length, the rest of the current chunk
     * for chunked, and -1 when unknown or when a chunk-size line must be read next.
     */
    private int contentLength;
    /**
     * Set by a 100 status so that the headers after it lead to a fresh status line instead of a
     * body.
     */
    private boolean got100Continue;

    /**
     * Get the default port for the protocol specified.
     *
     * @param protocol the protocol to query.
     * @return the default port (80 for HTTP, 443 for HTTPS).
     */
    public static int getDefaultPort(int protocol) {
        // PROTOCOL_UNKNOWN passes this check and yields -1.
        if (protocol < 0 || protocol >= DEFAULT_PORTS.length) {
            throw new IllegalArgumentException("unknown protocol: " + protocol);
        }
        return DEFAULT_PORTS[protocol];
    }

    /**
     * Perform IO on this connection.  Sending will be performed if a request
     * is available.  Reponse parsing will be performed if a response has begun
     * coming in.
     */
    void doIO() {
        HttpClient.logger.debug("doIO() state: " + STATE_NAMES[state]);
        try {
            // Each call makes one step; the selector registration done in changeState decides when
            // the next call comes.
            switch (state) {
                //  connect
                case STATE_DISCONNECTED:
                    connect();
                    break;

                //  finish connecting
                case STATE_CONNECTING:
                    // A non-blocking connect that did not finish at once is completed here once
                    // OP_CONNECT fires.
                    connect();
                    break;

                //  start writing
                case STATE_CONNECTED:
                    // Only switches interest to OP_WRITE; the write itself happens on the next
                    // call.
                    changeState(STATE_WRITING);
                    break;

                //  writing
                case STATE_WRITING:
                    sendRequest();
                    break;

                //  done writing, start reading
                case STATE_DONE_WRITING:
                    // Entering READING resets the parser to the status line before the first read.
                    changeState(STATE_READING);
                    readResponse();
                    break;

                //  reading
                case STATE_READING:
                    readResponse();
                    break;
                default:
            }
        }
        catch (IOException ioe) {
            // Fails the request in flight, drops the channel and starts the next queued request,
            // which reconnects because the state is now disconnected.
            try {
                HttpClient.logger.debug("closing channel due to error: " + ioe);
                if (null != currentRequest) {
                    currentRequest.response.requestFailed(ioe);
                }
                close(ioe);
                moveToNextRequest();
            }
            catch (IOException ioe2) {
                HttpClient.logger.debug("error closing channel due to error: " + ioe2);
            }
        }
        catch (RuntimeException re) {
            try {
                // A runtime failure is handed to the response as an IOException, so the response
                // sees one failure type.
                IOException ioe = new IOException("runtime exception caused connection to close");
                HttpClient.logger.warning("closing channel due to error: " + re);
                if (null != currentRequest) {
                    currentRequest.response.requestFailed(ioe);
                }
                close(ioe);
                moveToNextRequest();
            }
            catch (IOException ioe2) {
                HttpClient.logger.warning("error closing channel due to error: " + ioe2);
            }
        }
    }

    /**
     * Send the request if there is one.
     *
     * @throws IOException
     */
    private void sendRequest() throws IOException {
        // Channel writes may be partial; the state stays WRITING and the next OP_WRITE call
        // continues from the buffer's position until it is empty.
        if (currentRequest.sendRequest()) {
            changeState(STATE_DONE_WRITING);
        }
    }

    /**
     * Is this object connected at the present time?
     *
     * @return true if connected, false otherwise.
     */
    boolean isConnected() {
        // Also true while a connect is still pending.
        return state != STATE_DISCONNECTED;
    }

    /**
     * Write to the channel.
     *
     * @param byteBuffer the buffer to write.
     * @return the number of bytes written.
     * @throws IOException if there is an error writing.
     */
    final int write(ByteBuffer byteBuffer) throws IOException {
        // May write fewer bytes than remain, or none, because the channel is non-blocking.
        return channel.write(byteBuffer);
    }

    /**
     * Writes a Host header with the server's host name and port, e.g. Host: server:8080 followed
     * by CRLF; request builders call it between the request line and the agent's headers.
     */
    public void appendRequestHeaders(PrintWriter writer) throws IOException {
        writer.print("Host: ");
        writer.print(serverAddress.getHostName());
        writer.print(":");
        writer.print(serverAddress.getPort());
        writer.print("\r\n");
    }

    /**
     * Connect to the host specified.
     */
    synchronized void connect() throws IOException {
        // Called from doIO and moveToNextRequest; only DISCONNECTED and CONNECTING do anything, in
        // other states it changes nothing.
        boolean connected = false;
        if (STATE_DISCONNECTED == state) {
            // Moving to CONNECTING opens a fresh non-blocking channel registered for OP_CONNECT,
            // so a false return from connect is completed later by doIO.
            changeState(STATE_CONNECTING);
            HttpClient.logger.debug("connecting to " + serverAddress);
            // On a non-blocking channel connect returns true only when the connection is
            // established immediately.
            if (channel.connect(serverAddress)) {
                if (channel.finishConnect()) {
                    connected = true;
                }
                else {
                    HttpClient.logger.warning("connect() returned true, but finishConnect() was false.");
                }
            }
        }
        else if (STATE_CONNECTING == state) {
            if (channel.finishConnect()) {
                connected = true;
            }
            else {
                HttpClient.logger.severe("connect() called but not finished...", new Exception("stack trace"));
            }
        }
        // Entering CONNECTED allocates the read buffer and asks for OP_WRITE.
        if (connected) {
            changeState(STATE_CONNECTED);
        }
    }

    void close(IOException ioe) throws IOException {
        // The exception is not used here; callers report it to the response before closing.
        changeState(STATE_DISCONNECTED);
    }

    /**
     * Change state to specified state.
     *
     * @param newState the state to switch to.
     */
    private synchronized void changeState(int newState) throws IllegalStateException, IOException {
        // Checks compare against the old state because state is assigned only after the switch; an
        // IllegalStateException leaves state unchanged.
        HttpClient.logger.debug("requested state change: " + STATE_NAMES[state] + "->" + STATE_NAMES[newState]);
        switch (newState) {
            // Disconnecting is allowed from any state and cancels the key before closing the
            // channel.
            case STATE_DISCONNECTED:
                if (null != selectionKey) {
                    selectionKey.cancel();
                    selectionKey = null;
                }
                if (null != channel) {
                    channel.close();
                    channel = null;
                }
                break;

            case STATE_CONNECTING:
                if (STATE_DISCONNECTED != state) {
                    throw new IllegalStateException("illegal state transition: " +
                            STATE_NAMES[state] + "->" + STATE_NAMES[newState]);
                }

                // Cancels and closes any leftover key and channel before a new channel replaces
                // them.
                if (null != selectionKey) {
                    selectionKey.cancel();
                }
                if (null != channel) {
                    channel.close();
                }

                channel = SocketChannel.open();
                channel.configureBlocking(false);
                selectionKey = HttpClient.registerConnection(channel, SelectionKey.OP_CONNECT, this);
                break;

            case STATE_CONNECTED:
                if (STATE_CONNECTING != state &&
                        STATE_DONE_READING != state &&
                        STATE_DONE_WRITING != state) {
                    throw new IllegalStateException("illegal state transition: " +
                            STATE_NAMES[state] + "->" + STATE_NAMES[newState]);
                }
                // The read buffer's capacity follows the socket's receive buffer size, so each
                // read takes at most that many bytes.
                readBuffer = ByteBufferManager.allocateBuffer(channel.socket().getReceiveBufferSize(), 0);
                selectionKey = HttpClient.registerConnection(channel, SelectionKey.OP_WRITE, this);
                break;

            case STATE_WRITING:
                // DONE_READING is allowed so a kept-alive connection can send the next request
                // without reconnecting.
                if (STATE_CONNECTED != state && STATE_DONE_READING != state) {
                    throw new IllegalStateException("illegal state transition: " +
                            STATE_NAMES[state] + "->" + STATE_NAMES[newState]);
                }

                selectionKey = HttpClient.registerConnection(channel, SelectionKey.OP_WRITE, this);
                break;

            case STATE_DONE_WRITING:
                if (STATE_WRITING != state) {
                    throw new IllegalStateException("illegal state transition: " +
                            STATE_NAMES[state] + "->" + STATE_NAMES[newState]);
                }

                //  don't need to know if still writing...
                selectionKey = HttpClient.registerConnection(channel, SelectionKey.OP_READ, this);
                break;

            case STATE_READING:
                if (STATE_DONE_WRITING != state && STATE_WRITING != state) {
                    throw new IllegalStateException("illegal state transition: " +
                            STATE_NAMES[state] + "->" + STATE_NAMES[newState]);
                }
                // Clears headerStrings and sets the parser to expect a status line.
                changeResponseState(RSTATE_STATUS);
                break;

            case STATE_DONE_READING:
                if (STATE_READING != state) {
                    throw new IllegalStateException("illegal state transition: " +
                            STATE_NAMES[state] + "->" + STATE_NAMES[newState]);
                }

                // With currentRequest cleared, interest ops are set to 0 and the code after the
                // switch dequeues the next request, if any, which re-registers for writing through
                // STATE_WRITING.
                currentRequest = null;
                if (null != currentRequest) {
                    //  if we have more requests handle IO
                    selectionKey = HttpClient.registerConnection(channel, SelectionKey.OP_WRITE, this);
                }
                else {
                    //  if no more requests remove op handlers for read and write
                    selectionKey.interestOps(0);
                }
                break;
            default:
        }
        state = newState;

        // Any transition that leaves no current request pulls the next queued one, so
        // moveToNextRequest may re-enter changeState or connect.
        if (null == currentRequest) {
            moveToNextRequest();
        }
    }

    synchronized void enqueueRequest(HttpRequest request) throws IOException {
        // Appended at the back; the request starts now only if the connection is idle, otherwise
        // it waits for the current response to finish.
        requests.add(request);

        if (null == currentRequest) {
            moveToNextRequest();
        }
    }

    private synchronized void moveToNextRequest() throws IOException {
        if (requests.size() > 0) {
            // Disables the idle timeout while a request is active.
            timeoutTime = Long.MAX_VALUE;
            HttpRequest newRequest = (HttpRequest) requests.remove(0);
            // Builds the bytes before the request becomes current, so sendRequest finds
            // writeBuffer filled.
            newRequest.buildRequest();
            currentRequest = newRequest;
            if (state == STATE_DISCONNECTED) {
                connect();
            }
            else {
                // Requires state CONNECTED or DONE_READING, per the checks in changeState.
                changeState(STATE_WRITING);
            }
        }
        else {
            currentRequest = null;
            //  set timeout for idle connectivity
            if (state != STATE_DISCONNECTED) {
                // Idle deadline measured from now; registerForTimeout hands this connection to
                // HttpClient, which can read the deadline through getTimeoutTime.
                timeoutTime = System.currentTimeMillis() + HttpClient.connectionTimeout;
                HttpClient.registerForTimeout(this);
            }
        }
    }

    long getTimeoutTime() {
        return timeoutTime;
    }

    void timeout() {
        try {
            // Closes the idle connection; the next enqueued request reconnects from DISCONNECTED.
            changeState(STATE_DISCONNECTED);
        }
        catch (IOException ioe) {
            HttpClient.logger.warning("error closing timedout connection", ioe);
        }
        // Reset so the same deadline does not expire again.
        timeoutTime = Long.MAX_VALUE;
    }

    /**
     * Read the response.
     */
    private void readResponse() throws IOException {
        //  read into byte buffer
        readBuffer.clear();
        // clear and flip around the read reuse one buffer: after the flip, position 0 up to the
        // byte count read is what the parser consumes.
        int read = channel.read(readBuffer);
        readBuffer.flip();

        HttpClient.logger.debug("read " + read + " bytes from " + channel);

        // A zero-byte read changes no state.
        if (read == 0) {
            HttpClient.logger.warning("read of zero bytes, not harmful, but wasteful since we should only try to read " +
                    "when we know there is something", new Exception("stack trace"));
        }

        //  data was read
        if (read > 0) {
            HttpResponse response = currentRequest.response;
            handleResponseData();
            // A complete response moves to DONE_READING, which dequeues the next request; a
            // Connection: close header then drops the channel and connects for any request that
            // became current.
            if (response.isComplete()) {
                changeState(STATE_DONE_READING);
                String responseConnectionHeader = response.getHeader("Connection");
                if ("close".equalsIgnoreCase(responseConnectionHeader)) {
                    close(null);
                    if (null != currentRequest) {
                        connect();
                    }
                }
            }
        }
        //  end of stream
        else if (read == -1) {
            // End of stream ends the response, which is how TE_NONE bodies finish; the channel is
            // then closed and a current request, if any, gets a new connection.
            currentRequest.response.requestComplete();
            changeState(STATE_DONE_READING);
            close(null);
            if (null != currentRequest) {
                connect();
            }
        }
    }

    private void handleResponseData() throws IOException {
        HttpClient.logger.debug("handleResponseData responseState=" + RSTATE_NAMES[responseState] + " remaining=" + readBuffer.remaining());
        // Stops when the buffer is drained mid-line or mid-body; the next read resumes in the same
        // phase.
        while (RSTATE_DONE != responseState && readBuffer.remaining() > 0) {
            switch (responseState) {
                //  handle status line
                case RSTATE_STATUS:
                    // At most two separators split the status line, so a reason phrase with
                    // spaces, e.g. Not Found, stays whole in the third buffer.
                    if (appendCharsToHeaderString(2, ' ', '\n', '\r')) {
                        handleStatusLine();
                    }
                    break;

                //  handle headers
                case RSTATE_HEADERS:
                    // Only the first colon splits, so a value like host:8080 keeps its colon.
                    if (appendCharsToHeaderString(1, ':', '\n', '\r')) {
                        // processHeader returns true on the blank line ending the header block.
                        if (processHeader()) {
                            if (got100Continue) {
                                // After a 100 Continue the blank line ends only the interim
                                // headers, so parsing restarts at a status line for the final
                                // response.
                                got100Continue = false;
                                resetHeaderStrings();
                                changeResponseState(RSTATE_STATUS);
                            }
                            else {
                                changeResponseState(RSTATE_BODY);
                            }
                        }
                        else {
                            // Clears the buffers for the next header line.
                            resetHeaderStrings();
                        }
                    }
                    break;

                //  handle response body
                case RSTATE_BODY:
                    handleResponseBody();
                    break;

                //  done
                case RSTATE_DONE:
                    break;
            }
        }
    }

    private void handleStatusLine() throws IOException {
        HttpClient.logger.debug("status: " + headerStrings[0].toString() +
                " " + headerStrings[1].toString() +
                " " + headerStrings[2].toString());

        int statusCode = -1;
        try {
            // Example: HTTP/1.1 404 Not Found gives 404 and reason Not Found; a non-numeric code
            // becomes an IOException that doIO turns into a failed request.
            statusCode = Integer.parseInt(headerStrings[1].toString());
        }
        catch (NumberFormatException nfe) {
            HttpClient.logger.warning("unknown status code: " + headerStrings[1]);
            throw new IOException("illegal status code: " + headerStrings[1].toString());
        }

        if (100 == statusCode) {
            got100Continue = true;
        }

        currentRequest.response.setStatus(statusCode, headerStrings[2].toString());
        // Headers follow the status line for every code, including 100.
        changeResponseState(RSTATE_HEADERS);
    }

    private void handleResponseBody() throws IOException {
        switch (responseTransferEncoding) {
            //  if TE wasn't set up, just shovel the data into the response
            case TE_NONE:
                // Passes the whole buffer without counting; completion comes only from end of
                // stream in readResponse.
                currentRequest.response.addResponseData(readBuffer);
                break;

            //  known content length
            case TE_CONTENT_LENGTH:
                // Counts contentLength down by the bytes handed over; at zero the response is
                // completed and the phase becomes RSTATE_DONE, which stops handleResponseData.
                updateRequestWithContentLength();
                if (0 == contentLength) {
                    currentRequest.response.requestComplete();
                    changeResponseState(RSTATE_DONE);
                }
                break;

            //  chunked transfer encoding
            case TE_CHUNKED:
                //  if chunkLength has been set to a value, read data
                while (readBuffer.remaining() > 0) {
                    // contentLength below 1 means between chunks: 0 right after a chunk's data, -1
                    // when a size line is expected.
                    if (1 > contentLength) {
                        //  look for next chunk
                        //  with at least 2 bytes, skip the CRLF ending the previous chunk
                        if (0 == contentLength && readBuffer.remaining() >= 2) {
                            // Consumes the two bytes of the CRLF after the chunk data, then asks
                            // for a size line.
                            readBuffer.getShort();
                            contentLength = -1;
                        }
                        // Text after a semicolon goes into the second buffer and is ignored; only
                        // the first buffer is parsed as the size.
                        if (appendCharsToHeaderString(1, ';', '\n', '\r')) {
                            try {
                                // Chunk size is hexadecimal, e.g. 1a gives 26 data bytes.
                                contentLength = Integer.parseInt(headerStrings[0].toString(), 16);
                                // A zero-size chunk marks the last one; the two bytes after its
                                // size line are consumed and the loop ends.
                                if (0 == contentLength) {
                                    currentRequest.response.requestComplete();
                                    readBuffer.getShort();
                                    break;
                                }
                                resetHeaderStrings();
                            }
                            catch (NumberFormatException nfe) {
                                HttpClient.logger.warning("error reading chunk length: " + headerStrings[0].toString());
                                throw new IOException("illegal chunk length: " + headerStrings[0].toString());
                            }
                        }
                    }

                    // Passes the part of the chunk present in this buffer; a chunk longer than the
                    // buffer continues on the next read.
                    if (0 < contentLength) {
                        updateRequestWithContentLength();
                    }
                }
                break;
        }
    }

    private void updateRequestWithContentLength() {
        //  add data to request
        int bytesToRead = Math.min(readBuffer.remaining(), contentLength);
        // Narrows the limit so addResponseData sees at most contentLength bytes, then restores it
        // so the rest stays for the next chunk or phase; e.g. 100 bytes remaining and 30 expected
        // sets the limit to position plus 30 and leaves contentLength at 0.
        int origLimit = readBuffer.limit();
        readBuffer.limit(readBuffer.position() + bytesToRead);
        currentRequest.response.addResponseData(readBuffer);

        //  update chunk length
        contentLength -= bytesToRead;

        //  adjust the limit forwards.
        readBuffer.limit(origLimit);
    }

    /**
     * Read headers until a terminating character (newline) or whitespace is found.
     *
     * @param maxSeperators the maximum number of seperators to find
     * @param seperator     the seperator character (http spec is SP)
     * @param terminator    the terminator character (http spec is CRLF)
     * @param ignore        the ignore character (http spec is CR)
     * @return true if the header was found, false otherwise.
     */
    private final boolean appendCharsToHeaderString(int maxSeperators, char seperator, char terminator, char ignore) {
        // Each byte is cast to a char on its own; returns false when the buffer runs out before
        // the terminator, leaving the partial text in headerStrings for the next call.
        while (readBuffer.remaining() > 0) {
            char c = (char) readBuffer.get();
            if (seperator == c) {
                // Separators beyond maxSeperators are kept as text in the last buffer in use.
                if (headerStringIdx < maxSeperators) {
                    headerStringIdx++;
                }
                else {
                    headerStrings[headerStringIdx].append(c);
                }
            }
            else if (ignore == c) {
                //  skipped
            }
            else if (terminator == c) {
                // The terminator is not stored; headerStringIdx is reset only by
                // resetHeaderStrings.
                return true;
            }
            else {
                headerStrings[headerStringIdx].append(c);
            }
        }

        return false;
    }

    private void changeResponseState(int newState) {
        HttpClient.logger.debug("response parse state change: " +
                RSTATE_NAMES[responseState] + "->" + RSTATE_NAMES[newState]);
        // Every phase change starts with empty line buffers.
        resetHeaderStrings();
        // Assigned before setResponseTransferEncoding runs, so its nested switch to RSTATE_DONE
        // for a zero-length body is not overwritten.
        responseState = newState;

        //  when changing to start parsing body,
        if (RSTATE_BODY == newState) {
            setResponseTransferEncoding();
        }
    }

    private void setResponseTransferEncoding() {
        responseTransferEncoding = TE_NONE;
        contentLength = -1;

        // Transfer-Encoding takes precedence over Content-Length; an unsupported value leaves
        // TE_NONE, so the body is read until end of stream.
        String transferEncodingHeader = currentRequest.response.getHeader("Transfer-Encoding");

        //  chunked TE
        if (transferEncodingHeader != null) {
            if ("chunked".equalsIgnoreCase(transferEncodingHeader)) {
                responseTransferEncoding = TE_CHUNKED;
            }
            else {
                HttpClient.logger.severe("unsupported transfer encoding: " + transferEncodingHeader);
            }
        }
        else {
            String contentLengthHeader = currentRequest.response.getHeader("Content-Length");
            if (contentLengthHeader != null) {
                try {
                    // A non-numeric value leaves TE_NONE and contentLength -1.
                    contentLength = Integer.parseInt(contentLengthHeader);
                    currentRequest.response.setContentLength(contentLength);
                    responseTransferEncoding = TE_CONTENT_LENGTH;
                }
                catch (NumberFormatException nfe) {
                    HttpClient.logger.severe("invalid content length: " + contentLengthHeader);
                }
            }
            //  if the content length is zero, then
            //  set the state to done and call requestComplete.
            if (0 == contentLength) {
                // With Content-Length 0 no body bytes will arrive to trigger completion, so the
                // response is completed here.
                changeResponseState(RSTATE_DONE);
                currentRequest.response.requestComplete();
            }
        }

        HttpClient.logger.debug("using " + TE_NAMES[responseTransferEncoding] + " for transfer encoding" +
                (-1 != contentLength ? ", contentLength=" + contentLength : ""));
    }

    private void resetHeaderStrings() {
        headerStringIdx = 0;
        headerStrings[0].setLength(0);
        headerStrings[1].setLength(0);
        headerStrings[2].setLength(0);
    }

    private final boolean processHeader() {
        //  trim both key and value
        String headerKey = headerStrings[0].toString().trim();
        String headerValue = headerStrings[1].toString().trim();

        //  an empty line ends the headers
        if ("".equals(headerKey) && "".equals(headerValue)) {
            return true;
        }

        // Headers named cookie, in any case, are stored as cookies rather than headers, split at
        // the first equals sign: a=b=c gives name a and value b=c.
        if (headerKey.equalsIgnoreCase("cookie")) {
            int idx = headerValue.indexOf("=");
            if (-1 != idx) {
                String cookieName = headerValue.substring(0, idx);
                String cookieValue = headerValue.substring(idx + 1);
                currentRequest.response.addCookie(cookieName, cookieValue);
                HttpClient.logger.debug("added cookie: " + cookieName + "=" + cookieValue);
            }
            else {
                HttpClient.logger.warning("invalid cookie header: \"" + headerStrings[0].toString() + ":" +
                        headerStrings[1].toString());
            }
        }
        else {
            currentRequest.response.addHeader(headerKey, headerValue);
            HttpClient.logger.debug("response header: " + headerKey + ":" + headerValue);
        }

        return false;
    }

    public HttpConnection(String hostname, int port) throws IOException {
        requests = new ArrayList();
        state = STATE_DISCONNECTED;
        // A port of -1 selects the HTTP default, 80.
        if (-1 == port) {
            port = getDefaultPort(PROTOCOL_HTTP);
        }
        this.serverAddress = new InetSocketAddress(hostname, port);
        //  start with pessimism
        this.got100Continue = false;

        // Three buffers cover the longest split, the status line's three parts.
        headerStrings = new StringBuffer[3];
        headerStrings[0] = new StringBuffer();
        headerStrings[1] = new StringBuffer();
        headerStrings[2] = new StringBuffer();
    }
}
