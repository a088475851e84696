package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.INodeFilter;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableTokenizer;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryEngine;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.InvalidQueryException;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.net.httpProxy.UniquedMessage;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;

public class RemoteQueryEngine implements IQueryEngine {
    protected final RemoteHttpComponent remote;
    private final String cookie;
    private final String queryPath;

    protected byte remoteReleaseVersion = -1;

    public RemoteQueryEngine(RemoteHttpComponent remote) {
        this("/query/", remote, (byte) 16);
    }

    public RemoteQueryEngine(String queryPath, RemoteHttpComponent remote) {
        this(queryPath, remote, (byte) 16);
    }

    public RemoteQueryEngine(RemoteHttpComponent remote, byte remoteReleaseVersion) {
        this("/query/", remote, remoteReleaseVersion, null);
    }

    public RemoteQueryEngine(String queryPath, RemoteHttpComponent remote, byte remoteReleaseVersion) {
        this(queryPath, remote, remoteReleaseVersion, null);
    }

    public RemoteQueryEngine(RemoteHttpComponent remote, String cookie) {
        this("/query/", remote, (byte) 16, cookie);
    }

    public RemoteQueryEngine(String queryPath, RemoteHttpComponent remote, String cookie) {
        this(queryPath, remote, (byte) 16, cookie);
    }

    public RemoteQueryEngine(RemoteHttpComponent remote, byte remoteReleaseVersion, String cookie) {
        this("/query/", remote, remoteReleaseVersion, cookie);
    }

    public RemoteQueryEngine(String queryPath, RemoteHttpComponent remote, byte remoteReleaseVersion, String cookie) {
        this.queryPath = queryPath;
        this.remote = remote;
        this.remoteReleaseVersion = remoteReleaseVersion;
        this.cookie = cookie;
    }

    public IQueryResult executeOnServer(IQuery query, String serverId) {
        return execute(query, (IWritable.DataIn) null, serverId);
    }

    public IQueryResult executeOnServer(IQuery query, String serverId, boolean doPost) {
        return execute(query, (IWritable.DataIn) null, serverId, doPost, null);
    }

    public IQueryResult executeOnServer(IQuery query, String serverId, boolean doPost, String charset) {
        return execute(query, (IWritable.DataIn) null, serverId, doPost, charset);
    }

    @Override
    public IQueryResult execute(IQuery query, INodeFilter nodeFilter) {
        if (nodeFilter == null || nodeFilter == INodeFilter.NO_FILTER) {
            return execute(query, (IWritable.DataIn) null, (String) null);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public IQueryResult execute(IQuery query, IWritable.DataIn input) {
        return execute(query, input, (String) null);
    }

    public IQueryResult executeOnServer(IQuery query, boolean doPost) {
        return execute(query, (IWritable.DataIn) null, null, doPost);
    }

    /**
     * Executes the query, optionally on a specific server, and reads the writable
     * result through the given input (a new one is created when it is null).
     */
    public IQueryResult execute(IQuery query, IWritable.DataIn input, String specificServerId) {
        return execute(query, input, specificServerId, false /* doPost */);
    }

    /**
     * Executes the query but uses java serialization to put the result objects into the response
     * stream. Don't use this unless you know for certain that the client using this is able
     * to handle java serialized data.
     *
     * @param query Query to send to remote server.
     * @return Query Result...assuming Java serialization can work.
     */
    public IQueryResult executeWithJavaSerialization(IQuery query) {
        return executeOnServerWithJavaSerialization(query, null);
    }

    /**
     * Executes query on a specific server, but uses java serialization.
     * Don't use this unless you know for certain that the client using this is able
     * to handle java serialized data.
     *
     * @param query            Query to send to remote server.
     * @param specificServerId Server to talk to.
     * @return Result from server or an error representing the failure.
     */
    public IQueryResult executeOnServerWithJavaSerialization(IQuery query, String specificServerId) {
        return executeOnServerWithJavaSerialization(query, specificServerId, false);
    }

    /**
     * Executes query on a specific server, but uses java serialization.
     * Don't use this unless you know for certain that the client using this is able
     * to handle java serialized data.
     *
     * @param query            Query to send to remote server.
     * @param specificServerId Server to talk to. Can be null to skip it.
     * @param doPost           Instead of using a GET, use a POST method.
     * @return Result from server or an error representing the failure.
     */
    public IQueryResult executeOnServerWithJavaSerialization(IQuery query, String specificServerId, boolean doPost) {
        IQueryResult result = null;
        HttpURLConnection connection = null;
        try {
            StringBuilder queryArgs = new StringBuilder();
            queryArgs.append("response_format").append("=").append("java");
            queryArgs.append("&").append(query.getQueryParameters());
            if (null != specificServerId) {
                queryArgs.append("&").append("server").append('=').append(specificServerId);
            }
            InputStream is = null;
            if (doPost) {
                // POST using plaintext encoding
                byte[] body = queryArgs.toString().getBytes();
                boolean shouldCompress = true;
                connection = remote.getConnection(queryPath, (String) null, true, shouldCompress, cookie);
                remote.sendRequestContent("application/x-www-form-urlencoded", connection, body, false);
            } else {
                // GET using plaintext encoding
                connection = remote.getConnection(queryPath, queryArgs.toString(), cookie);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            int responseCode = connection.getResponseCode();
            if (UniquedMessage.isErrorCode(responseCode)) {
                // got an http error code
                is = connection.getErrorStream();
                if (null != is) {
                    // it was a remote error, report it back
                    Reader reader = new InputStreamReader(is);
                    StringWriter sw = new StringWriter();
                    char[] cbuf = new char[1024];
                    int count;
                    while ((count = reader.read(cbuf)) != -1) {
                        sw.write(cbuf, 0, count);
                    }
                    result = new QueryError(responseCode, sw.toString());
                } else {
                    // connection problem on the client side
                    result = new QueryError(responseCode, "Failed to connect (" + connection.getURL() + ")");
                }

                if (Loggers.QUERY.isEnabledFor(5)) {
                    String message = "Received error response (" + responseCode + ") from "
                            + connection.getURL() + " usingProxy[" + connection.usingProxy()
                            + "] Response Headers[" + connection.getHeaderFields() + "]";
                    Loggers.QUERY.debug(message);
                }
            } else {
                is = connection.getInputStream();
                BufferedInputStream bufferedIn = new BufferedInputStream(is);
                ObjectInputStream dataIn = new ObjectInputStream(bufferedIn);
                dataIn.setObjectInputFilter(SerializedDataTransporter.PRODUCT_CLASSES_AND_THROWABLES);

                final QueryResultWrapper queryResultWrapper = (QueryResultWrapper) dataIn.readObject();
                result = queryResultWrapper.getResult();
                if (result == null) {
                    result = queryResultWrapper.getSingleQueryResult();
                }
            }

            if (null != is) {
                is.close();
            }

        } catch (Exception ioe) {
            int responseCode = -1;
            String message = null;
            if (null != connection) {
                try {
                    responseCode = connection.getResponseCode();
                    message = "Received error response (" + responseCode + ") from "
                            + connection.getURL() + " usingProxy[" + connection.usingProxy()
                            + "] Response Headers[" + connection.getHeaderFields() + "]";
                } catch (IOException ioe2) {
                    // we already have a remote exception, ignore exceptions trying to log more information to it
                }
            }
            result = new QueryError(
                    responseCode,
                    "Error sending query to " + (null != connection ? connection.getURL() : queryPath)
                            + " - " + ioe.getMessage());
            if (Loggers.QUERY.isEnabledFor(5)) {
                Loggers.QUERY.debug(message);
            }
        }
        return result;

    }

    public IQueryResult execute(IQuery query, IWritable.DataIn input, String specificServerId,
                                boolean doPost) {
        return execute(query, input, specificServerId, doPost, null);
    }

    public IQueryResult execute(IQuery query, IWritable.DataIn input, String specificServerId,
                                boolean doPost, String charset) {
        return execute(query, input, specificServerId, doPost, true, charset);
    }

    public IQueryResult execute(IQuery query, IWritable.DataIn input, String specificServerId,
                                boolean doPost, boolean shouldWriteNII, String charset) {
        IQueryResult result = null;
        StringBuilder queryArgs = new StringBuilder();
        queryArgs.append("response_format").append("=").append("writable");
        // this connection reference is kept so that
        // we can try to get more meaningful logging
        // information when the request fails
        HttpURLConnection connection = null;
        try {
            if (5 != remoteReleaseVersion) {
                queryArgs.append("&").append(query.getQueryParameters());
            } else {
                // release 5 servers receive the query in the request body instead
                queryArgs.append("&").append("xml").append("=").append(false);
            }
            if (null != specificServerId) {
                queryArgs.append("&").append("server").append('=').append(specificServerId);
            }
            if (!shouldWriteNII) {
                queryArgs.append("&").append("write_nii").append("=").append("false");
            }
            InputStream is = null;

            String contentType = "application/x-www-form-urlencoded" + (charset == null ? "" : "; charset=" + charset);

            if (doPost && 5 != remoteReleaseVersion) {
                // POST using plaintext encoding
                byte[] body = queryArgs.toString().getBytes();
                boolean shouldCompress = true;
                connection = remote.getConnection(queryPath, (String) null, true, shouldCompress, cookie);
                remote.sendRequestContent(contentType, connection, body, false);
            } else {
                // GET using plaintext encoding
                connection = remote.getConnection(queryPath, queryArgs.toString(), cookie);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", contentType);

                if (remoteReleaseVersion == 5) {
                    connection.setDoOutput(true);
                    // send the query as a writable in the request body
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    BufferedOutputStream bufferedOut = new BufferedOutputStream(connection.getOutputStream());

                    DataOutputStream dataOut = new DataOutputStream(bufferedOut);
                    IWritable.DataOut.Impl output = new IWritable.DataOut.Impl(dataOut, new WritableTokenizer.Impl()) {
                        @Override
                        public byte getTargetRelease() {
                            return remoteReleaseVersion;
                        }
                    };
                    WritableReader.write(output, query, "query");
                    dataOut.flush();

                    connection.getOutputStream().close();
                }
            }
            int responseCode = connection.getResponseCode();
            try {
                if (UniquedMessage.isErrorCode(responseCode)) {
                    // got an http error code
                    is = connection.getErrorStream();
                    if (null != is) {
                        // it was a remote error, report it back
                        Reader reader = new InputStreamReader(is);
                        StringWriter sw = new StringWriter();
                        char[] cbuf = new char[1024];
                        int count;
                        while ((count = reader.read(cbuf)) != -1) {
                            sw.write(cbuf, 0, count);
                        }
                        result = new QueryError(responseCode, sw.toString());
                    } else {
                        // connection problem on the client side
                        result = new QueryError(responseCode, "Failed to connect (" + connection.getURL() + ")");
                    }

                    if (Loggers.QUERY.isEnabledFor(5)) {
                        String message = "Received error response (" + responseCode + ") from "
                                + connection.getURL() + " usingProxy[" + connection.usingProxy()
                                + "] Response Headers[" + connection.getHeaderFields() + "]";
                        Loggers.QUERY.debug(message);
                    }
                } else {
                    is = connection.getInputStream();
                    BufferedInputStream bufferedIn = new BufferedInputStream(is);
                    DataInputStream dataIn = new DataInputStream(bufferedIn);
                    if (null == input) {
                        input = new IWritable.DataIn.Impl(dataIn, null, 0L);
                    } else {
                        input.setDataInput(dataIn);
                    }
                    result = (IQueryResult) WritableReader.read(input, null);
                }

            } finally {
                if (null != is)
                    is.close();
            }

        } catch (IOException ioe) {
            int responseCode = -1;
            String message = null;
            if (null != connection) {
                try {
                    responseCode = connection.getResponseCode();
                    message = "Received error response (" + responseCode + ") from "
                            + connection.getURL() + " usingProxy[" + connection.usingProxy()
                            + "] Response Headers[" + connection.getHeaderFields() + "]";

                } catch (IOException ioe2) {
                    // we already have a remote exception, ignore exceptions trying to log more information to it
                }
            }
            result = new QueryError(
                    responseCode,
                    "IO error sending query to " + (null != connection ? connection.getURL() : queryPath)
                            + " - " + ioe.getMessage());
            if (Loggers.QUERY.isEnabledFor(5)) {
                Loggers.QUERY.debug(message);
            }
        }

        return result;
    }

    @Override
    public void assertThreadNotHoldingLocks(IQuery query) {
        // no lock check is done for remote query engines
    }

    @Override
    public QueryError fixupQueryForDistribution(Query query) throws InvalidQueryException {
        // Remote query engines have no GDM so they have no Node Factory
        return null;
    }
}
