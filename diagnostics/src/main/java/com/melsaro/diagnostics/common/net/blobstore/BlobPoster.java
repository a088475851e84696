package com.melsaro.diagnostics.common.net.blobstore;

import com.melsaro.diagnostics.common.data.graph.BlobType;
import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.UniquedMessage;
import com.melsaro.diagnostics.common.net.server.IServerLocator;
import com.melsaro.diagnostics.common.net.server.RemoteServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Uploads blobs with HTTP POST to the server given by the locator. The server is looked up again
 * for every connection, so a locator may hand back a different server on each call.
 */
public class BlobPoster extends AbstractModuleObject implements IBlobPoster
{
    private IServerLocator serverLocator;

    public BlobPoster(IServerLocator locator)
    {
        this.serverLocator = locator;
    }
    
    /**
     * Wraps a fixed server in a locator whose getServer always returns it. Only getServer is
     * overridden.
     */
    public BlobPoster(final RemoteServer remoteServer)
    {
        this.serverLocator = new IServerLocator.Unsupported()
        {
            @Override
            public RemoteServer getServer()
            {
                return remoteServer;
            }
        };
    }

    

	/**
     * Gets a blob uploading connection.
     * 
     * @param pathKey pathKey hash
     * @param type Type of Blob
     * @param timestamp timestamp of blob
     * @param gzipped unused
     * @return HttpURLConnection
     */
    public HttpURLConnection getBlobConnection(int pathKey, BlobType type, long timestamp, boolean gzipped, Map<String,String> indexKeys) throws IOException
    {
        // A null path selects the pathkey query parameter instead of path.
        String args = createArgsString(null, pathKey, timestamp, type, indexKeys);
        return createConnection(args);
    }

    /**
     * Gets a blob uploading connection.
     * 
     * @param path of the blob
     * @param type Type of Blob
     * @param timestamp timestamp of blob
     * @return HttpURLConnection
     */
    public HttpURLConnection getBlobConnection(String path, BlobType type, long timestamp, Map<String,String> indexKeys) throws IOException
    {
        // The -1 pathKey is sent only if path is null.
        String args = createArgsString(path, -1, timestamp, type, indexKeys);
        return createConnection(args);
    }   
    
    private HttpURLConnection createConnection(String args) throws IOException
    {
        // A missing locator and a locator with no server both end as IOException, so callers
        // handle one failure type.
        if (null == this.serverLocator)
            throw new IOException("No knowledge of the server!");
        
        RemoteServer remoteServer = this.serverLocator.getServer();
        
        if (null == remoteServer)
            throw new IOException("No knowledge of the server!");
        
        HttpURLConnection httpConnect = remoteServer.getConnection(IBlobPoster.ADD_BLOB_URL, args, false);
        
        httpConnect.setRequestMethod("POST");
        httpConnect.setRequestProperty("Content-Type", "application/octet-stream");
        httpConnect.setUseCaches(false);
        httpConnect.setDoInput(true);
        // HttpURLConnection refuses getOutputStream unless doOutput is true, and these settings
        // must be made before the connection opens.
        httpConnect.setDoOutput(true);
        
        return httpConnect;
    }
    
    /**
     * The result always starts with '&'. For example, path "a b", timestamp 5 and a type named "x"
     * give "&path=a+b&timestamp=5&type=x". Path and index keys and values are URL-encoded; the
     * type name is not. A null key throws NullPointerException.
     */
    private String createArgsString(String path, int pathKey, long timestamp, BlobType type, Map<String, String> indexKeys)
    {
        StringBuilder argsBuf = new StringBuilder();
        
        if (null != path)
            argsBuf.append("&").append(PARAM_NAME_PATH).append("=").append(URLEncoder.encode(path));
        else
            argsBuf.append("&").append(PARAM_NAME_PATHKEY).append("=").append(pathKey);
        
        argsBuf.append("&").append(PARAM_NAME_TIMESTAMP).append("=").append(timestamp);
        // type must not be null.
        argsBuf.append("&").append(PARAM_NAME_TYPE).append("=").append(type.getName());
        if (null != indexKeys)
        {
            for (Map.Entry<String, String> entry : indexKeys.entrySet())
            {
            	String key = entry.getKey();
            	// Keys are compared exactly and case-sensitively, before encoding. A clash throws
            	// part way through, but the partial string is discarded.
            	if (key.equals(PARAM_NAME_PATH) || 
            			key.equals(PARAM_NAME_PATHKEY) || 
            			key.equals(PARAM_NAME_TIMESTAMP) || 
            			key.equals(PARAM_NAME_TYPE))
            		throw new IllegalArgumentException("indexKeys must not conflict with known parameter names");
            	
                argsBuf.append("&").append(URLEncoder.encode(key))
                       .append('=')
                       .append(URLEncoder.encode(entry.getValue()));
            }        	
        }
        return argsBuf.toString();
    }

    /**
     * Gets the response from the HttpURLConnection. Throws a warning through the log if error, as the responses
     * are ignored by most users, and just HTTP errors are not exceptions that should be handled
     * 
     * @param connection HttpURLConnection connection
     */
    public void getResponse(HttpURLConnection connection) throws IOException
    {
        // This sends the request if it has not gone yet, and blocks until the status arrives.
        int responseCode = connection.getResponseCode();

        InputStream is;
        // getInputStream throws on error statuses, so non-2xx responses are read from the error
        // stream, which may be null.
        if (responseCode >= HttpURLConnection.HTTP_OK &&
            responseCode < 300)
        {
            is = connection.getInputStream();
        }
        else
        {
            is = connection.getErrorStream();
        }

        // HTTP errors are only logged, never thrown. IOExceptions from the connection still
        // propagate.
        if(UniquedMessage.isErrorCode(responseCode))
            Loggers.ARCHIVE.warning("Error sending blob " + connection.getURL());

        // close connection
        if (is != null)
            is.close();
    }
    
    /**
    * Posts a blob to the server's blob store. HTTP errors in the response
    * are reported through the log.
    * 
    * @param pathKey pathKey hash
    * @param type Type of Blob
    * @param timestamp timestamp of blob
    * @param indexKeys map of index keys to store with blob
    * @param blobStream InputStream with content of blob
    * @param gzipped if the blob stream is gzip compressed
    */
    public void addBlob(int pathKey, BlobType type, long timestamp, Map<String,String> indexKeys, InputStream blobStream, boolean gzipped) throws IOException
    {
        // Content-Encoding is decided by postBlob from gzipped, not by this call.
        HttpURLConnection connect = getBlobConnection(pathKey, type, timestamp, false, indexKeys);
        
        postBlob(connect, blobStream, gzipped);

    }

    /**
     * Posts a blob to the server's blob store. HTTP errors in the response
     * are reported through the log.
     * 
     * @param path of the blob
     * @param type Type of Blob
     * @param timestamp timestamp of blob
     * @param indexKeys map of index keys to store with blob
     * @param blobStream InputStream with content of blob
     * @param gzipped if the blob stream is gzip compressed
     */
    public void addBlob(String path, BlobType type, long timestamp, Map<String,String> indexKeys, InputStream blobStream, boolean gzipped) throws IOException
    {
        HttpURLConnection connect = getBlobConnection(path, type, timestamp, indexKeys);
        
        postBlob(connect, blobStream, gzipped);
    }
    
    /**
     * Request headers must be set before the output stream is opened, because that connects.
     * blobStream belongs to the caller and is not closed here.
     */
    private void postBlob(HttpURLConnection connect, InputStream blobStream, boolean gzipped) throws IOException
    {
        if (gzipped)
            connect.setRequestProperty("Content-Encoding", "gzip");
        
        OutputStream os = connect.getOutputStream();

        // copy over blob
        StreamCopier.copy(blobStream, connect.getOutputStream(), 8192);
        // Closing the output stream ends the request body. It must happen before the response is
        // read.
        os.close();
        
        // Get response
        getResponse(connect);
    }
}
