package com.melsaro.diagnostics.common.net.blobstore;

import com.melsaro.diagnostics.common.data.graph.BlobType;
import com.melsaro.diagnostics.common.data.graph.node.BlobData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to a blob store.
 * Access to the underlying blob store must be tolerant of concurrent access.
 */
public interface IBlobStore
{
	/**
	 * Add a blob to the server.
	 * The InputStream blobStream has to be open at least the length of the
	 * call to this method.
	 * 
	 * @param dataPath pathKey hash of the data path
	 * @param type type of the blob
	 * @param timestamp timestamp of blob
	 * @param indexKeys map of index keys to store with blob
	 * @param blobStream InputStream with content of blob
	 * @param gzipped if the blob stream is gzip compressed
	 * @throws IOException  on an unrectifiable problem
	 */
    public void addBlob(long dataPath, BlobType type, long timestamp, InputStream blobStream, boolean gzipped, Map<String,String> indexKeys) throws IOException;
    

    /**
     * Get blobs of all types and timestamps referencing the path.
     * 
     * @param pathKey pathKey hash
     * @param startTime start time to search from
     * @param endTime end time to search through
     * @return Set of BlobData
     * @throws IOException on an unrectifiable problem
     */
    public Set<BlobData> getBlobs(long pathKey, long startTime, long endTime) throws IOException;
    
    
    /**
     * Get a blob
     * @param pathKey pathKey hash of path
     * @param timestamp of the blob
     * @param blobType type of blob
     * @param sequence sequence of blob
     * @param output output stream
     * @param gzip whether to gzip blob
     */
    public void getBlob(long pathKey, long timestamp, BlobType blobType, short sequence, OutputStream output, boolean gzip) throws IOException;
    
    /**
     * Get the list of all paths (known as pathKeys) represented in the blob store.
     * @return a Set[Long] of pathKeys 
     * @throws IOException if there is a problem getting paths
     */
    public Set<Long> getPathkeys() throws IOException;
}
