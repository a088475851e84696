package com.melsaro.diagnostics.common.io.externalstorage;

import java.io.IOException;

/**
 * This is what a storage thread remembers about the service to which it belongs.
 * It's used to decide when storage mediums get full or timed out and for creating
 * new mediums. Storage exceptions thrown during writing should be handled by a
 * StorageThreadManager.
 *
 */
public interface IStorageThreadManager {

    /**
     * Check if the given storage medium is full, in which case the thread will
     * create a new one.
     */
    public boolean isMediumFull(StorageMedium medium) throws IOException;

    /**
     * Check if the given medium has timed out, in which case the thread
     * will close the medium.
     */
    public boolean hasTimedOut(StorageMedium medium);

    /**
     * A storage exception occurred - this can be used to track errors in
     * writing to disk or serializing.
     */
    public void storageException(Throwable t);

    /**
     * Create a new medium for writing.
     */
    public StorageMedium createMedium() throws IOException;
}
