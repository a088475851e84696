package com.melsaro.diagnostics.common.net.blobstore;

import com.melsaro.diagnostics.common.data.graph.BlobType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Client-side contract for uploading blobs. The constants name the query parameters sent with each
 * upload.
 */
public interface IBlobPoster
{
    /**
     * Relative path on the server, the same value as IBlobStoreFacade.ADD_BLOB_URL.
     */
    final String ADD_BLOB_URL = "/blobstore/add";
    /**
     * BlobPoster rejects index keys equal to type, timestamp, path or pathkey, because they would
     * clash with these parameters.
     */
    final String PARAM_NAME_TYPE = "type";
    final String PARAM_NAME_TIMESTAMP = "timestamp";
    final String PARAM_NAME_PATH = "path";
    final String PARAM_NAME_PATHKEY = "pathkey";
    /**
     * Values here must stay equal to the same-named constants in IBlobStoreFacade.
     */
    final String PARAM_NAME_SEQUENCE = "sequence";

    /**
     * Gets a blob uploading connection.
     * 
     * @param pathKey pathKey hash
     * @param type Type of Blob
     * @param timestamp timestamp of blob
     * @param gzipped true if gzip compression is wanted
     * @param indexKeys map of index keys to store with blob
     * @return HttpURLConnection
     */
    public HttpURLConnection getBlobConnection(int pathKey, BlobType type, long timestamp, boolean gzipped, Map<String,String> indexKeys) throws IOException;

    /**
     * Gets a blob uploading connection.
     * 
     * @param path of the blob
     * @param type Type of Blob
     * @param timestamp timestamp of blob
     * @param indexKeys map of index keys to store with blob
     * @return HttpURLConnection
     */
    public HttpURLConnection getBlobConnection(String path, BlobType type, long timestamp, Map<String,String> indexKeys) throws IOException;


    /**
     * Gets the response from the HttpURLConnection. Throws a warning through the log if error, as the responses
     * are ignored by most users, and just HTTP errors are not exceptions that should be handled
     * 
     * @param connection HttpURLConnection connection
     */
    public void getResponse(HttpURLConnection connection) throws IOException;

    
    /**
    * Adds a blob to the blob store.
    * 
    * @param path of the blob
    * @param type Type of Blob
    * @param timestamp timestamp of blob
    * @param indexKeys map of index keys to store with blob
    * @param blobStream InputStream with content of blob
    * @param gzipped if the blob stream is gzip compressed
    * @throws IOException on an unrectifiable problem
    */
    public void addBlob(String path, BlobType type, long timestamp, Map<String,String> indexKeys, InputStream blobStream, boolean gzipped) throws IOException;

}
