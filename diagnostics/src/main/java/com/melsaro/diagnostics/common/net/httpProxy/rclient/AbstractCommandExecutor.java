/*
 * Runs one dispatched command and posts its reply back to the server as HTTP POST requests. run()
 * registers the executor with the current IdentifiableCommandExecutorThread and calls runImpl,
 * which passes the command to the subclass's dispatchCommand. The reply goes out through
 * sendResponseToRemote or sendData. sendData cuts the content stream into chunks with
 * loadResponseChunk and posts each chunk. A failed post is retried after growing sleeps, after
 * waiting for the connection to come back, or after re-registration when the server answers 313.
 * currentState is updated at each step so toString shows progress. suspendThread and resumeThread
 * share the suspended flag under the object monitor.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.query.ConverterQueryResultListener;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.ResponseMessage;
import com.melsaro.diagnostics.common.net.httpProxy.UniquedMessage;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.HttpUrlConnectionHelper;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

// runs a dispatched command and sends its reply back to the server
public abstract class AbstractCommandExecutor implements Runnable, HasState {

    // maximum size of a single reply chunk
    public static final int CHUNK_SIZE = 1024 * 1024;

    /**
     * Copies at most one chunk of contentStream into a ResponseMessage. Commands that support
     * chunking get CHUNK_SIZE (1 MiB) per call. Other commands get a single message of up to 6
     * MiB, so for them replyNum must be 0 or IllegalArgumentException is thrown. Example with
     * chunking and a 2.5 MiB stream: calls 0 and 1 each copy 1 MiB and are flagged more-follow;
     * call 2 copies 0.5 MiB and is the last.
     */
    public static ResponseMessage loadResponseChunk(final int replyNum,
                                                    final InputStream contentStream,
                                                    final HttpResultHeader response,
                                                    final HttpCommand cm) throws IOException {
        // The buffer starts at BUFFER_SIZE (16 KiB) and grows as needed up to maxSize.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

        final int maxSize;

        if (response.getCommand().supportsChunking()) {
            maxSize = CHUNK_SIZE;
        } else {
            maxSize = 6 * 1024 * 1024;

            if (replyNum != 0) {
                throw new IllegalArgumentException();
            }
        }

        // This check comes after the replyNum check. A non-chunking call with replyNum other than
        // 0 therefore fails with IllegalArgumentException even when the stream is null.
        if (null == contentStream) {
            throw new IOException("Dispatched command content stream is NULL");
        }

        final int bytesCopied = StreamCopier.copy(contentStream, baos, maxSize, new byte[BUFFER_SIZE]);

        // Copying exactly maxSize bytes is taken to mean the stream may hold more. A stream of
        // exactly 1 MiB therefore yields a second, empty, final chunk.
        boolean loadedEntireStream = bytesCopied != maxSize;

        int actualResponseCode = response.getResponseCode();

        // A non-chunking reply that filled 6 MiB is cut off. A 200 or 206 becomes 206 (partial
        // content) and is marked complete, so no further chunk is asked for. Any other code is
        // replaced by a 500 message that names the original code and the query.
        if (!loadedEntireStream && !response.getCommand().supportsChunking()) {
            if ((response.getResponseCode() == 200) || (response.getResponseCode() == 206)) {
                actualResponseCode = 206;
                loadedEntireStream = true;
            } else {
                final String errorMsg = "dhttp out of space, cannot chunk reply rc " + response.getResponseCode() +
                                        " - reading " + cm.getQuery();

                return new ResponseMessage(response.getUniqueId(), 500, errorMsg.getBytes(), null, false);
            }
        }

        // Response headers travel only with chunk 0. The more-follow flag is the inverse of
        // loadedEntireStream.
        return new ResponseMessage(response.getUniqueId(), actualResponseCode, baos.toByteArray(), 0 == replyNum ? response.getResponseHeaders() : null, !loadedEntireStream);
    }

    // 10 sec between attempts to resend data that didn't make it to server
    protected static final int BASE_RETRY_INTERVAL = 10000;
    // if data sending failed it will be repeated 2 times
    protected static final int RETRY_NUM = 2;
    /**
     * Bounds the maxAttempts counter in sendData's retry loop. This still holds after a connection
     * restore resets attempt to 0.
     */
    protected static final int MAX_RETRY_NUM = 6;
    /**
     * Used both as the initial capacity of the chunk buffer and as the size of the copy buffer.
     */
    protected static final int BUFFER_SIZE = 1024 * 16;
    /**
     * How many 313 (registration needed) answers one chunk may receive before sendData stops
     * resending it.
     */
    protected static final int MAX_REGISTRATION_NEEDED_ALLOWED_FOR_PACKET = 3;
    protected final String oid;
    protected final String tenantId;
    protected final String replyUrl;
    protected final int apiVersion;
    protected final String encodedOid;
    /**
     * Not final because sendData swaps in the client's new remote server after recovering from a
     * 313, so later chunks use that server too.
     */
    protected RemoteHttpComponent remoteServer;
    protected final boolean gzipReplies;
    protected final DirectClient.Impl client;
    /**
     * Logs only once per task name, so the start message in run appears once however many
     * executors run that task.
     */
    protected final Logger taskSuccessLogger;

    /**
     * Volatile so that other threads calling toString see the latest progress text.
     */
    protected volatile String currentState = "Initializing";
    protected boolean suspended = false;
    protected ICommandTask commandTask;
    protected final HttpCommand command;

    /**
     * localUrl is not used. application_name is passed on as the application key that goes into
     * the reply URL.
     */
    public AbstractCommandExecutor(String oid,
                                   String tenantId,
                                   String application_name,
                                   RemoteHttpComponent remoteServer,
                                   URL localUrl,
                                   boolean gzipReplies,
                                   DirectClient.Impl client,
                                   ICommandTask commandTask) {
        this(oid, tenantId, application_name, remoteServer, gzipReplies, client, commandTask);
    }

    /**
     * Takes the command from commandTask and builds the reply URL. Example: base ".../reply",
     * tenant t1, oid p1, key k gives ".../reply?tenant=t1&probe=p1&app_key=k".
     */
    public AbstractCommandExecutor(String oid,
                                   String tenantId,
                                   String application_key,
                                   RemoteHttpComponent remoteServer,
                                   boolean gzipReplies,
                                   DirectClient.Impl client,
                                   ICommandTask commandTask) {
        this.commandTask = commandTask;
        this.command = commandTask.getCommand();
        this.client = client;
        this.oid = oid;
        this.tenantId = tenantId;
        encodedOid = StringHelper.encodeUtf8(oid);
        this.remoteServer = remoteServer;
        this.gzipReplies = gzipReplies;
        replyUrl = String.format(commandTask.getReplyUrlBase() + "?tenant=%s&probe=%s&app_key=%s", tenantId, oid, application_key);
        apiVersion = commandTask.getApiVersion();

        taskSuccessLogger = InfrequentLogger.getOnceAndOnlyOnceLogger(LoggerManager.getLogger("dhttp"), commandTask.getTaskName().name());
    }

    @Override
    public void run() {
        // The cast happens outside the try. On any other thread type it throws ClassCastException
        // before anything is registered.
        final IdentifiableCommandExecutorThread ithread = (IdentifiableCommandExecutorThread) Thread.currentThread();

        try {
            // Registers this executor as the thread's current work. The finally block always
            // undoes this, even when runImpl throws.
            ithread.setCurrentlyRunning(this);
            taskSuccessLogger.info("DHTTP task " + commandTask.getTaskName() + " is started. API version: " + commandTask.getApiVersion());
            this.runImpl();
        }
        catch (final RuntimeException re) {
            throw re;
        }
        finally {
            ithread.clearCurrentlyRunning(this);
        }
    }

    @Override
    public String toString() {
        return currentState;
    }

    /**
     * Implements HasState. sendData calls it before each step, and describers passed to
     * sendResponseToRemote report through the same interface.
     */
    @Override
    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    // blocks the calling thread until resumeThread() is called
    public void suspendThread() {
        // The flag is set before the monitor is entered. The loop re-checks it after every wakeup,
        // and interrupts are ignored, so only resumeThread ends the wait.
        suspended = true;

        synchronized (this) {
            while (suspended) {
                try {
                    wait();
                }
                catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Clears the flag under the monitor before notify, so the waiting loop sees false and exits.
     * notify wakes only one waiting thread.
     */
    public synchronized void resumeThread() {
        suspended = false;
        notify();
    }

    /**
     * Linear backoff: attempt 0 sleeps 10 s, attempt 1 sleeps 20 s.
     */
    protected long calcInterval(final int attempt) {
        return (attempt + 1) * BASE_RETRY_INTERVAL;
    }

    /**
     * Blocks until the client reports that the connection is restored after re-registration, or
     * until its wait ends. Returns whether it was notified. An interrupt counts as not notified,
     * so the packet is not resent.
     */
    private boolean shouldRetryAfterReRegistration() {
        boolean retVal;

        try {
            client.waitForConnectionRestoreAfterReRegistration();
            retVal = client.isNotifiedAfterReRegistration();

            if (!retVal) {
                client.baseLogger.debug("A timeout occurred while waiting for re-registration and communication restore - will not retry to send the same packet");
            }
        }
        catch (InterruptedException e) {
            client.baseLogger.debug("Unexpected Interrupted exception while waiting for re-registration and communication restore - will not retry to send the same packet");
            retVal = false;
        }

        return retVal;
    }

    /**
     * Decodes the chunk body as a serialized IQueryResult, only for the failure dump. Any decoding
     * error is logged and gives null.
     */
    private IQueryResult getTree(final ResponseMessage responseMessage) {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(responseMessage.getResponseBody());
            final BufferedInputStream bis = new BufferedInputStream(bais);
            final DataInputStream dataIn = new DataInputStream(bis);
            final IWritable.DataIn input = new IWritable.DataIn.Impl(dataIn, null, 0);

            return (IQueryResult) WritableReader.read(input, null);
        }
        catch (Exception e) {
            LoggerManager.getLogFactory().getLog("dataInLogger").info("cannot read response message " + responseMessage);
        }
        return null;
    }

    private void logTree(final String tree) {
        LoggerManager.getLogFactory().getLog("dataInLogger").info(tree + "\n----------------------------------------------------------------------------");
    }

    /**
     * The outer loop sends one chunk per pass, and the inner do-while retries that chunk. The
     * method returns without throwing. It returns after the last chunk, after a connection-setup
     * failure, when the connection does not come back, or on any unexpected exception.
     */
    protected void sendData(final HttpResultHeader response,
                            InputStream contentStream,
                            StreamEncoding streamEncoding,
                            HttpCommand cm) {
        int replyNum = 0;

        for (;;) {
            setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Initializing");

            HttpURLConnection httpConnect = null;

            OutputStream os = null;

            boolean notifiedFromWait = false;

            String resendReasonMsg = "N/A";

            // These counters and the last response code are reset for each chunk. Because
            // responseCode starts at 200, the first pass always connects through the current
            // remoteServer.
            int attempt = 0;
            int maxAttempts = 0;
            int responseCode = 200;
            int numberOfRegistrationNeededForPacket = 0;
            boolean nextChunk = false;

            try {
                setCurrentState("DHTTP #" + cm.getUniqueId() + " Reading chunk #" + replyNum + " from local");

                final ResponseMessage rm = loadResponseChunk(replyNum, contentStream, response, cm);

                // The stream is closed as soon as the final chunk has been read. Nulling the
                // reference keeps the catch and finally paths from closing it again.
                if (!rm.moreResponsesFollow()) {
                    closeStream(contentStream);

                    contentStream = null;
                }

                boolean resendNeeded;
                boolean retryAfterRegistrationNeeded;

                // Each pass opens a new connection. The loop repeats while a resend is needed and
                // attempt is below RETRY_NUM, or just after a connection restore, as long as the
                // last code was not 313 and maxAttempts stays under MAX_RETRY_NUM. It also repeats
                // when a 313 re-registration retry is allowed. Trace: fail, sleep 10 s; fail,
                // sleep 20 s; fail, wait for restore; restored, so attempt resets and the loop
                // continues.
                do {
                    resendNeeded = false;
                    notifiedFromWait = false;
                    retryAfterRegistrationNeeded = false;

                    try {
                        /* The server returned a 313 (registration needed) in a
                         * previous attempt and since then the registration
                         * process succeeded (connected to a different server
                         * or reconnected to the same one). So here once again
                         * re assigns the new remote server field of the
                         * DirectClient.Impl to local (the current) remoteServer field.
                         */
                        URLConnection urlConnection;

                        // Only after a 313 on an earlier pass, and only when the client has a new
                        // server, does the send move to that server.
                        if (responseCode == 313
                            && DirectClient.Impl.getNewRemoteServer() != null)
                        {
                            urlConnection = DirectClient.Impl.getNewRemoteServer().getConnection(replyUrl, null, false);
                            remoteServer = DirectClient.Impl.getNewRemoteServer();

                            this.client.baseLogger.info("Recovered from a Registration needed error code  (" + 313
                                                        + "). - Resending the packet using the following server url: " + DirectClient.Impl.getNewRemoteServer());
                        }
                        else {
                            urlConnection = remoteServer.getConnection(replyUrl, null, false);
                        }

                        // A non-HTTP connection ends the whole reply with no retry, and the
                        // content stream is closed.
                        if (!(urlConnection instanceof HttpURLConnection)) {
                            final String errorMsg = "path '" + replyUrl + "' didn't resolve to a HttpUrlConnection";

                            this.client.localFailureLog.warning(errorMsg);
                            this.closeStream(contentStream);

                            setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Error connecting to server for reply: " + errorMsg);

                            this.client.maxThroughput.govern();

                            return;
                        }

                        httpConnect = (HttpURLConnection) urlConnection;
                        httpConnect.setUseCaches(false);
                        // POST mode
                        httpConnect.setDoInput(true);
                        httpConnect.setDoOutput(true);
                        httpConnect.setRequestMethod("POST");
                        // The API version travels in an s_ver header on every post.
                        httpConnect.setRequestProperty("s_ver", String.valueOf(this.apiVersion));

                        // With no stream encoding, the whole ResponseMessage is Java-serialized.
                        // Otherwise only the raw body bytes are posted, and the encoding is named
                        // in a header.
                        if (streamEncoding == null) {
                            httpConnect.setRequestProperty("Content-Type", "application/x-java-serialized-object");

                        } else {
                            httpConnect.setRequestProperty("Content-Type", "application/octet-stream");
                            httpConnect.setRequestProperty("Stream-Encoding", streamEncoding.name());
                        }

                    }
                    catch (final IOException e) {
                        // A failure while setting up the connection abandons the rest of the reply
                        // without retrying.
                        HttpUrlConnectionHelper.logException(e);

                        final String errorMsg = "error connecting to " + replyUrl;

                        this.client.localFailureLog.warning(errorMsg, e);
                        this.closeStream(contentStream);

                        setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) IOException connecting to server for reply: " + e);

                        this.client.maxThroughput.govern();

                        if (null != httpConnect) {
                            httpConnect.disconnect();
                        }

                        return;
                    }

                    // send object with data to server
                    final long startTime = System.currentTimeMillis();

                    try {
                        if (streamEncoding == null) {
                            // Gzips only when replies are configured for gzip and the captured
                            // response headers do not already list gzip as the Content-Encoding.
                            // This avoids compressing the content a second time.
                            if (gzipReplies && (response.getResponseHeaders().get("Content-Encoding") == null || !((List) response.getResponseHeaders().get("Content-Encoding")).contains("gzip"))) {
                                setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Connecting to server [gzipping content]");
                                httpConnect.setRequestProperty("Content-Encoding", "gzip");
                                os = new ObjectOutputStream(new GZIPOutputStream(httpConnect.getOutputStream()));
                            } else {
                                setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Connecting to server");
                                os = new ObjectOutputStream(httpConnect.getOutputStream());
                            }

                            setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) send to server (" + rm.getResponseBody().length + " bytes" +
                                            (rm.moreResponsesFollow() ? " +moreFollow+" : " +last+") + ")");

                            final ObjectOutputStream oos = (ObjectOutputStream) os;

                            // The serialized object carries the unique id, code, headers of chunk
                            // 0, body and more-follow flag together.
                            oos.writeObject(rm);
                        } else {
                            setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Connecting to server [stream-encoded content:" + streamEncoding + "]");
                            setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) send to server (" + rm.getResponseBody().length + " bytes" +
                                            (rm.moreResponsesFollow() ? " +moreFollow+" : " +last+") + ")");

                            os = httpConnect.getOutputStream();
                            // In raw mode only the body bytes are written. The id, code, headers
                            // and more-follow flag are not part of the request body.
                            os.write(rm.getResponseBody());
                        }

                        os.flush();
                        os.close();
                        // Cleared after closing so that the finally block does not close the
                        // stream a second time.
                        os = null;

                        // blocking call
                        setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Waiting for server to reply");
                        // Blocks until the server answers, which also completes the request.
                        responseCode = httpConnect.getResponseCode();

                        // Any error or redirection code asks for a resend. A 313 also marks the
                        // error on the client, stops it, and counts against this chunk's 313
                        // limit.
                        if (UniquedMessage.isErrorCode(responseCode) || UniquedMessage.isRedirectionCode(responseCode)) {
                            if (responseCode == 313) {
                                // flag the registration-needed error and stop the client
                                this.client.setErrorHappenedValue(true, responseCode);
                                this.client.stop();

                                numberOfRegistrationNeededForPacket++;
                            }

                            // retry of connecting to the server
                            resendNeeded = true;
                            resendReasonMsg = "Error code: " + responseCode;
                            setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Error -- Send-Reply RC=" + responseCode);
                        }
                    }
                    catch (final IOException e) {
                        // An I/O failure during the send also asks for a resend. responseCode
                        // keeps its value from the previous pass, which is 200 on the first pass.
                        final long endTime = System.currentTimeMillis();
                        final long timeOutTime = endTime - startTime;

                        this.client.failLog.warning("Currently unable to confirm replies (from " + replyUrl + "): " + " Connection duration " + timeOutTime + " ms.", e);
                        setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Send-Reply exception: " + e);

                        HttpUrlConnectionHelper.logException(e);

                        // retry of connecting to the server
                        resendReasonMsg = "Exception: " + e.getMessage();
                        resendNeeded = true;
                    }

                    // A 313 is excluded from the normal retry condition, so only
                    // retryAfterRegistrationNeeded keeps the loop going. Example: on the third 313
                    // the count is 3, 3 < 3 is false, and the chunk is not resent.
                    if (responseCode == 313) {
                        /* Registration needed: resend the same packet once the
                         * client has re-registered, at most
                         * MAX_REGISTRATION_NEEDED_ALLOWED_FOR_PACKET times.
                         */
                        this.client.baseLogger.debug("DHTTP Data send - received error code 313 - " + numberOfRegistrationNeededForPacket + " of " + MAX_REGISTRATION_NEEDED_ALLOWED_FOR_PACKET + " attempts allowed for the same packet with this error code.");

                        retryAfterRegistrationNeeded = (numberOfRegistrationNeededForPacket < MAX_REGISTRATION_NEEDED_ALLOWED_FOR_PACKET) && shouldRetryAfterReRegistration();

                        if (retryAfterRegistrationNeeded) {
                            this.client.baseLogger.debug("DHTTP Data send - will try to recover after registration needed and to re-send the same packet.");
                        }
                    } else {
                        if (resendNeeded) {
                            // data is stuck, need to do data dump right here
                            if (attempt >= RETRY_NUM && client.props.getProperty("print.data.in.failure", false)) {
                                final IQueryResult tree = getTree(rm);

                                if (tree != null) {
                                    logTree("failed to send data to " + replyUrl + "\ndata:\n" + new JSONObject((Map) ConverterQueryResultListener.convert(getTree(rm))).toString(4));
                                }
                            }

                            // The client is paused during the backoff sleep unless the code was
                            // 521. An interrupted sleep simply resends at once.
                            if (attempt < RETRY_NUM) {
                                setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " resending data");
                                this.client.localFailureLog.warning("DHTTP Data send attempt: " + attempt + " of " + RETRY_NUM + " fails with reason: " + resendReasonMsg + ".");

                                if (responseCode != 521) {
                                    this.client.pause();
                                }

                                try {
                                    final long sleepBeforeRetry = calcInterval(attempt);

                                    setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " going sleep for " + sleepBeforeRetry / 1000 + "sec. before resend");
                                    Thread.sleep(sleepBeforeRetry);
                                }
                                catch (final InterruptedException ex) {
                                    // interrupted: resend right away
                                }
                            } else {
                                // When the retries are used up, the executor waits for the
                                // connection to come back. If the client was not notified, it is
                                // stopped and the reply is abandoned. Otherwise attempt resets to
                                // 0 and notifiedFromWait forces another pass.
                                if (!notifiedFromWait) {
                                    // wait for connection state change
                                    try {
                                        setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " going wiat for connection restore.");

                                        this.client.waitForConnectionRestore();

                                        if (!client.isNotified()) {
                                            this.client.stop();

                                            return;
                                        }

                                        notifiedFromWait = true;
                                        attempt = 0;

                                        setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " notified with connection restored.");
                                    }
                                    catch (final InterruptedException ex) {
                                        return; /* client is dying -- don't bother logging issues here */
                                    }
                                }
                            }
                        }
                    }
                } while ((((attempt++ < RETRY_NUM && resendNeeded) || notifiedFromWait) && (responseCode != 313) && (maxAttempts++ < MAX_RETRY_NUM)) ||
                         retryAfterRegistrationNeeded);

                // attempt goes above 1 only after at least one retry, and the client may have been
                // paused then. It is resumed here if it is not active.
                if ((attempt > 1) && (!client.isActive())) {
                    client.resume();
                }

                setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Cleaning up");

                // connections that are not disconnected get their response stream closed
                if (!(httpConnect instanceof HttpsURLConnection) && !client.disconnectOnNonSSL) {
                    if (responseCode >= 200 && responseCode < 300) {
                        closeStream(httpConnect.getInputStream());
                    } else {
                        closeStream(httpConnect.getErrorStream());
                    }

                }

                // After the last chunk the method ends. Otherwise nextChunk keeps the finally
                // block from closing the content stream, which the next pass still reads.
                if (!rm.moreResponsesFollow()) {
                    setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) No more chunks");
                    return;
                }

                setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) More chunks follow...");
                nextChunk = true;
                replyNum++;
            }
            catch (final Exception ex) {
                client.failLog.warning("DHTTP unrecoverable data loss", ex);
                return;
            }
            finally {
                // do proper cleanup.
                setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) Closing stream");
                // Closes the output stream only if an exception left it open, since the normal
                // path has already nulled it.
                closeStream(os);

                setCurrentState("DHTTP #" + cm.getUniqueId() + "." + replyNum + " (CLIENT) End download loop");
                if (!nextChunk) {
                    closeStream(contentStream);
                }

                if (httpConnect != null) {
                    // HTTPS connections are always disconnected. Plain connections are
                    // disconnected only when disconnectOnNonSSL is set.
                    if (httpConnect instanceof HttpsURLConnection || client.disconnectOnNonSSL) {
                        httpConnect.disconnect();
                    }
                }
            }
        }
    }

    /**
     * With a null command nothing is dispatched, and only the completion state is recorded.
     */
    public void runImpl() {
        if (null != command) {
            dispatchCommand(command);
        }

        setCurrentState("DHTTP #" + (null != command ? command.getUniqueId() : "null") + " Complete");
    }

    /**
     * Subclasses execute the command here. runImpl calls it at most once per run, and only with a
     * non-null command.
     */
    protected abstract void dispatchCommand(HttpCommand command);

    /**
     * A null stream is ignored. A failure to close is logged at debug level and not passed to the
     * caller.
     */
    void closeStream(final InputStream is) {
        if (null == is) {
            return;
        }

        try {
            is.close();
        }
        catch (IOException e) {
            client.baseLogger.debug(e, e);
        }
    }

    void closeStream(final OutputStream os) {
        if (os == null) {
            return;
        }

        try {
            os.close();
        }
        catch (IOException e) {
            client.baseLogger.debug(e, e);
        }
    }

    /**
     * sendData is given the executor's own command field, while cm is used only in the state text.
     */
    public void sendResponseToRemote(HttpResultHeader response, HasState describer, InputStream is, StreamEncoding streamEncoding, HttpCommand cm) {
        describer.setCurrentState("DHTTP #" + cm.getUniqueId() + " Sending reply");

        sendData(response, is, streamEncoding, command);

        describer.setCurrentState("DHTTP #" + cm.getUniqueId() + " Reading reply to reply");

        // The code checked here comes from the local response header, not from the server's answer
        // to the post. Only -1, 403 and 500 are logged, each to its own log.
        final int responseCode = response.getResponseCode();
        final String errorMsg = response.toString();

        if (UniquedMessage.isErrorCode(responseCode)) {
            switch (responseCode) {
                case -1: {
                                 // Logged once per distinct command text, since the once-only
                                 // logger is keyed by the command.
                                 InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.DHTTP, "-1 received for " + cm).severe("Received response code -1 for " + cm);
                         }
                         break;

                case 403: {
                                                                   client.securityLog.warning(errorMsg);
                                                               }
                                                               break;

                case 500: {
                                                                           client.localFailureLog.warning(errorMsg);
                                                                       }
                                                                       break;
            }
        }
    }
}
