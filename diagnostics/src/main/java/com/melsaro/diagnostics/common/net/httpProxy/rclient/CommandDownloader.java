/*
 * Long-polls a remote server for one serialized command, runs it against a local URL, and posts
 * the local result back to the server as one or more serialized chunks. run must execute on an
 * IdentifiableDownloadingThread, which supplies the id sent in the poll URL and is told when this
 * task is idle. runImpl fetches and deserializes the CommandMessage, dispatchCommand hands it to
 * HttpCommandExecutor, and that executor's handler calls sendReply, which builds each chunk with
 * loadResponseChunk. Most failures set a comm status on the optional ProbeStandaloneWelcomeHelper
 * and are followed by client.maxThroughput.govern or sleep. The volatile currentState string
 * records each step and is what toString returns.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.ProbeStandaloneWelcomeHelper;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.net.httpProxy.CommandMessage;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.ResponseMessage;
import com.melsaro.diagnostics.common.net.httpProxy.UniquedMessage;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultSafeHandler;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.HttpUrlConnectionHelper;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements HasState so the executor's result handler can update this task's state string through
 * the describer it is given.
 */
public class CommandDownloader implements Runnable, HasState {

    /**
     * 1048576 bytes: the most body bytes placed in one ResponseMessage when the command supports
     * chunking.
     */
    public static final int CHUNK_SIZE = 1024*1024;
    /**
     * Used both as the initial capacity of each chunk buffer and as the size of the copy buffer.
     */
    private static final int BUFFER_SIZE = 16384;
    /**
     * Read once when the class loads, from the system property RHTTP_CMD_DWNLDR_DEBUG; when true,
     * every state change is logged at info level.
     */
    private static boolean DEBUG_RHTTP = Boolean.getBoolean("RHTTP_CMD_DWNLDR_DEBUG");
    private final String oid;
    private final String replyUrl;
    private final URL localUrl;
    /**
     * Computed once from oid and appended as the oid query parameter of every poll URL.
     */
    private final String encodedOid;
    private final RemoteHttpComponent remoteServer;
    /**
     * When true, reply chunks are gzip-compressed unless the local response already lists gzip as
     * its Content-Encoding.
     */
    private final boolean gzipReplies;
    private final ReverseClient.Impl client;
    private final ProbeStandaloneWelcomeHelper statusListener;
    /**
     * Volatile so that a thread other than the one running this task sees the latest step when
     * calling toString.
     */
    private volatile String currentState = "Initializing";

    public CommandDownloader(String oid,
                             RemoteHttpComponent remoteServer,
                             URL localUrl,
                             boolean gzipReplies,
                             ReverseClient.Impl client)
    {
        this.client = client;
        this.oid = oid;
        this.encodedOid = StringHelper.encodeUtf8(oid);
        this.localUrl = localUrl;
        this.remoteServer = remoteServer;
        this.gzipReplies = gzipReplies;
        replyUrl = "/rhttp/reply";
        // May yield null; setProbeCommStatus checks for null before using it.
        statusListener = (ProbeStandaloneWelcomeHelper) remoteServer.getContainer().getComponentInstanceOfType(ProbeStandaloneWelcomeHelper.class);
    }

    public void run() {
        // we rely on the invariant that all downloading threads are identifiable
        IdentifiableDownloadingThread ithread = (IdentifiableDownloadingThread)Thread.currentThread();
        try {
            // Registration is undone in the finally block, so the thread is cleared of this task
            // whether runImpl returns or throws.
            ithread.setCurrentlyRunning(this);
            runImpl(ithread);
        } catch (RuntimeException re) {
            throw re;
        } finally {
            ithread.clearCurrentlyRunning(this);
        }
    }

    /**
     * Runs one poll cycle: request a command, read at most one CommandMessage, clean up the
     * connection, then dispatch the command if one arrived.
     */
    public void runImpl(IdentifiableDownloadingThread ithread) {
        // The id comes from the thread for this task; a negative id means the thread does not know
        // this task, so the cycle is refused.
        final int uniqueId = ithread.getUniqueId(this);
        if(uniqueId < 0) {
            throw new IllegalStateException();
        }
        // For uniqueId 3 this gives /rhttp/in?d=3&oid= followed by encodedOid.
        final String incomingUrl = "/rhttp/in?d=" + uniqueId + "&oid=" + encodedOid;
        InputStream is = null;
        CommandMessage cm = null;
        HttpURLConnection httpConnect = null;
        try {
            httpConnect = remoteServer.getConnection(incomingUrl, null, false);
            httpConnect.setDoInput(true);
            httpConnect.setUseCaches(false);
            int responseCode;
            setCurrentState("RHTTP # N/A Waiting for command");
            try {
                // Waiting for the response code is the long poll itself, so the thread is marked
                // idle only for that wait, and the finally clears the flag even if getResponseCode
                // throws.
                ithread.setIdle(this, true);
                responseCode = httpConnect.getResponseCode();
            }
            finally {
                ithread.setIdle(this, false);
            }
            // For a non-2xx code the body stream is still fetched (the error stream from 400
            // upward) so the finally block can close it. A 504 is taken as an ordinary poll
            // timeout and recycled at once; any other code is logged and throttled by govern while
            // marked idle. The early return skips dispatch and the final Complete state.
            if (responseCode < 200 || responseCode >= 300) {
                if (responseCode >= 400) {
                    is = httpConnect.getErrorStream();
                } else {
                    is = httpConnect.getInputStream();
                }
                if (responseCode == 504) {
                    setCurrentState("Timeout, recycling");
                } else {
                    client.failLog.warning("Error downloading commands (from " + incomingUrl + "): " + responseCode);
                    setCurrentState("RHTTP # N/A Pausing after " + responseCode);
                    try {
                        ithread.setIdle(this, true);
                        client.maxThroughput.govern();
                    }
                    finally {
                        ithread.setIdle(this, false);
                    }
                }
                client.queueAnother();
                return;
            }
            // On success queueAnother is called before the body is read; together with the branch
            // above, it runs on each path that obtained a response code.
            client.queueAnother();

            is = httpConnect.getInputStream();
            setCurrentState("RHTTP # N/A Reading...");

            GZIPInputStream gzis = null;
            // The stream is wrapped only when the server's Content-Encoding is exactly gzip.
            if ("gzip".equals(httpConnect.getContentEncoding())) {
                gzis = new GZIPInputStream(is);
                is = gzis;
            }
            final ObjectInputStream ois = new ObjectInputStream(is);
            // A class rejected by this filter makes readObject throw InvalidClassException, an
            // IOException, which is handled by the generic IOException branch below.
            ois.setObjectInputFilter(SerializedDataTransporter.PRODUCT_CLASSES);
            cm = (CommandMessage)ois.readObject();
            client.successLog.info("RHTTP #" + cm.getUniqueId() + " Successfully downloaded first command (" + cm + ") from " + incomingUrl);
            // Any bytes after the object are read and discarded; the warning goes through a
            // once-only logger keyed by a fixed string, so it appears at most once.
            if (null != gzis) {
                if (-1 != gzis.read()) {
                    InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.RHTTP, "expected EOF not received").warning("expected EOF not received, discarding rest of stream");
                    while (-1 != gzis.read()) {
                        // discard the rest of the stream
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown class in the payload is reported as an internal error and throttled with
            // govern.
            client.failLog.severe("Error downloading commands (from " + incomingUrl + "): " + e, e);
            setCurrentState("RHTTP #" + (cm != null ? cm.getUniqueId() : "N/A") + " Pausing after " + e.toString());
            setProbeCommStatus(ProbeStandaloneWelcomeHelper.CommStatus.INTERNAL_ERROR);
            client.maxThroughput.govern();
        } catch (InterruptedIOException iioe) {
            setCurrentState("RHTTP #" + (cm != null ? cm.getUniqueId() : "N/A") + " InterruptedIOException - Read timed out");
            setProbeCommStatus(ProbeStandaloneWelcomeHelper.CommStatus.INTERRUPTED_IO);
            HttpUrlConnectionHelper.logException(iioe);
        } catch (ConnectException e) {
            setCurrentState("RHTTP #" + (cm != null ? cm.getUniqueId() : "N/A") + " Connection refused, pausing before retry");
            setProbeCommStatus(ProbeStandaloneWelcomeHelper.CommStatus.CONNECTION_REFUSED);
            client.maxThroughput.sleep();
        } catch (IOException e) {
            HttpUrlConnectionHelper.logException(e);
            client.failLog.warning("Currently unable to download commands (from " + incomingUrl + "): " + e);
            // cm is non-null here only when the failure came while draining the gzip tail; the
            // command read earlier is then still dispatched below.
            setCurrentState("RHTTP #" + (cm != null ? cm.getUniqueId() : "N/A") + " Pausing after " + e.toString());
            setProbeCommStatus(ProbeStandaloneWelcomeHelper.CommStatus.IO_EXCEPTION);
            client.maxThroughput.govern();
        }
        finally {
            if (httpConnect != null) {
                // The same rule is used in sendReply: HTTPS connections, or all of them when
                // disconnectOnNonSSL is set, are disconnected; otherwise only the stream is
                // closed, and closeStream ignores a null stream.
                if (httpConnect instanceof HttpsURLConnection || client.disconnectOnNonSSL) {
                    // disconnect for HTTPS or when configured; otherwise only close the stream
                    httpConnect.disconnect();
                } else {
                    closeStream(is);
                }
            }
        }
        // OK is reported only after a command was actually read.
        if (cm != null) {
            setProbeCommStatus(ProbeStandaloneWelcomeHelper.CommStatus.OK);
            dispatchCommand(cm);
        }
        // Prints null as the id when no command was received.
        setCurrentState("RHTTP #" + (cm != null ? cm.getUniqueId() : "null") + " Complete");
    }

    /**
     * A new HttpCommandExecutor runs each command against localUrl; the handler first streams the
     * local result back with sendReply, which consumes the stream it is given, and only then logs
     * error codes.
     */
    private void dispatchCommand(final CommandMessage cm) {
        setCurrentState("RHTTP #" + cm.getUniqueId() + " Dispatching command locally");
        final HttpCommandExecutor toCall = new HttpCommandExecutor();
        toCall.dispatch(cm, localUrl, client.failLog, this, new HttpResultSafeHandler() {
            public void handle(HttpResultHeader response, HasState describer, InputStream is) {
                describer.setCurrentState("RHTTP #" + cm.getUniqueId() + " Sending reply");
                sendReply(response, is, cm);
                describer.setCurrentState("RHTTP #" + cm.getUniqueId() + " Reading reply to reply");
                int responseCode = response.getResponseCode();
                 if (UniquedMessage.isErrorCode(responseCode)) {
                     String errorMsg;
                     // 403 goes to the security log and 500 to the local-failure log; -1 is logged
                     // once per distinct key, and the key includes cm. Other error codes are not
                     // logged here.
                     switch(responseCode) {
                         case 403:
                         case 500:
                            errorMsg = response.toString();
                            if (responseCode == 403) {
                                client.securityLog.warning(errorMsg);
                            } else if (responseCode == 500) {
                                client.localFailureLog.warning(errorMsg);
                            }
                            break;
                         case -1:
                             InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.RHTTP, "-1 received for " + cm).severe("Received response code -1 for " + cm);
                             break;
                     }
                }
            }
        });
    }

    /**
     * Null is a no-op and close failures are logged at debug level and swallowed, so cleanup never
     * throws.
     */
    private void closeStream(InputStream is) {
        if (is == null) return;
        try {
            is.close();
        } catch (IOException e) {
            client.baseLogger.debug(e, e);
        }
    }

    /**
     * Same contract as the InputStream overload.
     */
    private void closeStream(OutputStream os) {
        if (os == null) return;
        try {
            os.close();
        } catch (IOException e) {
            client.baseLogger.debug(e, e);
        }
    }

    /**
     * Each pass opens a new POST to replyUrl, reads chunk number replyNum from contentStream,
     * writes it as a ResponseMessage and reads the server's code. The loop continues only while
     * more chunks follow and the server answers without an error code; it ends after the last
     * chunk, on an error code, or on an IOException.
     */
    private void sendReply(HttpResultHeader response, InputStream contentStream, final CommandMessage cm) {
        int replyNum = 0;
        do {
            setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Initializing");
            final HttpURLConnection httpConnect;
            try {
                URLConnection urlConnection = remoteServer.getConnection(replyUrl, null, false);
                if (!(urlConnection instanceof HttpURLConnection)) {
                    String errorMsg = "path '" + replyUrl + "' didn't resolve to a HttpUrlConnection";
                    client.localFailureLog.warning(errorMsg);
                    closeStream(contentStream);
                    setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Error connecting to server for reply: " + errorMsg);
                    client.maxThroughput.govern();
                    return;
                }
                httpConnect = (HttpURLConnection)urlConnection;
            } catch (IOException e) {
                HttpUrlConnectionHelper.logException(e);
                String errorMsg = "error connecting to " + replyUrl;
                client.localFailureLog.warning(errorMsg, e);
                closeStream(contentStream);
                setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) IOException connecting to server for reply: " +e);
                client.maxThroughput.govern();
                return;
            }
            httpConnect.setUseCaches(false);
            httpConnect.setDoInput(true);
            ObjectOutputStream os = null;
            // Used only to report the connection duration when an IOException ends the pass.
            final long startTime = System.currentTimeMillis();
            try {
                httpConnect.setRequestMethod("POST");
                httpConnect.setRequestProperty("Content-Type","application/x-java-serialized-object");
                httpConnect.setDoOutput(true);

                // construct the response payload (which is a chunk)
                setCurrentState("RHTTP #" + cm.getUniqueId() + " Reading chunk #" + replyNum + " from local");
                // Once the last chunk is read, the local stream is closed and nulled so the
                // IOException path does not close it again.
                final ResponseMessage rm = loadResponseChunk(replyNum, contentStream, response, cm);
                if (!rm.moreResponsesFollow()) {
                    closeStream(contentStream);
                    contentStream = null;
                }
                // connect to rs
                if (gzipReplies && 
                    ((response.getResponseHeaders().get("Content-Encoding") == null) || 
                    !((List)response.getResponseHeaders().get("Content-Encoding")).contains("gzip"))) {
                    setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Connecting to server [gzipping content]");
                    httpConnect.setRequestProperty("Content-Encoding", "gzip");
                    os = new ObjectOutputStream(new GZIPOutputStream(httpConnect.getOutputStream()));
                } else {
                   setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Connecting to server");
                   os = new ObjectOutputStream(httpConnect.getOutputStream());
                }
                // send response chunk to rs
                setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) send to server (" + rm.getResponseBody().length + " bytes" + (rm.moreResponsesFollow() ? " +moreFollow+" : " +last+") + ")");
                os.writeObject(rm);
                os.flush();
                // Closing the object stream completes the request body, including the gzip
                // trailer, before the response code is requested; nulling os stops the finally
                // block from closing it again.
                os.close();
                os = null;
                setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Waiting for server to reply");
                final int responseCode = httpConnect.getResponseCode();
                setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Cleaning up");
                // connections that are not disconnected get their stream closed
                if (!(httpConnect instanceof HttpsURLConnection) && !client.disconnectOnNonSSL) {
                    if (responseCode >= 200 && responseCode < 300) {
                        closeStream(httpConnect.getInputStream());
                    } else {
                        closeStream(httpConnect.getErrorStream());
                    }
                }
                // A 504 means the reply was too slow and ends the loop without throttling; other
                // error codes are logged and throttled with govern.
                if (UniquedMessage.isErrorCode(responseCode)) {
                    if (responseCode != 504) {
                        client.failLog.warning("Currently getting failure responses, first is " + responseCode);
                        setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Error -- Send-Reply RC=" + responseCode);
                        client.maxThroughput.govern();
                        return;
                    }
                    setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Error -- Send-Reply too slow");
                    return;
                }
                // Only chunk 0 carries the response headers; later chunks are numbered by
                // replyNum.
                if (rm.moreResponsesFollow()) {
                    setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) More chunks follow...");
                    replyNum++;
                } else {
                    setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) No more chunks");
                    break;
                }
            } catch (IOException e) {
                final long endTime = System.currentTimeMillis();
                final long timeOutTime = endTime-startTime;
                client.failLog.warning("Currently unable to confirm replies (from " + replyUrl + "): " + " Connection duration " + timeOutTime + " ms.", e);
                closeStream(contentStream);
                setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Send-Reply exception: " + e);
                client.maxThroughput.govern();
                HttpUrlConnectionHelper.logException(e);
                return;
            }
            finally {
                setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Closing stream");
                closeStream(os);
                setCurrentState("RHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) End download loop");
                // disconnect for HTTPS or when configured
                if (httpConnect != null) {
                    if (httpConnect instanceof HttpsURLConnection || client.disconnectOnNonSSL) {
                        httpConnect.disconnect();
                    }
                }
            }
        } while (true);
    }

    /**
     * Non-chunking commands get one chunk of up to 6291456 bytes, and asking them for chunk 1 or
     * later throws IllegalArgumentException; chunking commands get chunks of CHUNK_SIZE. A copy
     * that fills the limit exactly is treated as leaving more data. For example, a 2.5 MiB chunked
     * body gives 1 MiB, 1 MiB and 0.5 MiB chunks, the first two flagged as followed by more; a
     * body of exactly 1 MiB gives a full chunk and then an empty final one.
     */
    public static ResponseMessage loadResponseChunk
            (int replyNum, InputStream contentStream, HttpResultHeader response,
             CommandMessage cm)
                throws IOException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        final int bytesCopied;
        final int maxSize;
        if (!response.getCommand().supportsChunking()) {
            maxSize= 6291456;
            if (replyNum != 0) {
                throw new IllegalArgumentException();
            }
        } else {
            maxSize = CHUNK_SIZE;
        }
        bytesCopied = StreamCopier.copy(contentStream, baos, maxSize, new byte[BUFFER_SIZE]);
        boolean loadedEntireStream = bytesCopied != maxSize;
        int actualResponseCode = response.getResponseCode();
        // A full non-chunking body with status 200 or 206 is cut at the limit, sent as 206 and
        // marked complete; any other status is replaced by a 500 carrying an error text, with no
        // headers and nothing following.
        if (!loadedEntireStream && !response.getCommand().supportsChunking()) {
            if (response.getResponseCode() == 200 || response.getResponseCode() == 206) {
                actualResponseCode = 206;
                loadedEntireStream = true;
            } else {
                String errorMsg = "rhttp out of space, cannot chunk reply rc " + response.getResponseCode() + " - reading " + cm.getQuery();
                return new ResponseMessage(response.getUniqueId(), 500, errorMsg.getBytes(), null, false);
            }
        }

        return new ResponseMessage(response.getUniqueId(), actualResponseCode, baos.toByteArray(),
                                       replyNum == 0 ? response.getResponseHeaders() : null,
                                       !loadedEntireStream
        );
    }

    /**
     * Returns the latest step, which is also what the debug logging prints.
     */
    public String toString() {
        return currentState;
    }

    /**
     * Public because it is also called through HasState by the command executor's handler.
     */
    public void setCurrentState(String currentState) {
        this.currentState = currentState;
        if (DEBUG_RHTTP) {
            client.baseLogger.info(this);
        }
    }

    /**
     * Does nothing when no ProbeStandaloneWelcomeHelper was found at construction.
     */
    private void setProbeCommStatus(ProbeStandaloneWelcomeHelper.CommStatus status) {
        if (statusListener != null) {
            statusListener.setCommStatus(status);
        }
    }
}
