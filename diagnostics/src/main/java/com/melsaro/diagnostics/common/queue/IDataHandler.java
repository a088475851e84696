package com.melsaro.diagnostics.common.queue;

import java.util.List;

/**
 * Called on the dispatcher thread with up to chunkSize items; returning false keeps the chunk so
 * it is sent again.
 */
public interface IDataHandler<T extends IQueueItem> {
    /**
     * Data handler should manage all encoding for the data
     * that stored in queue
     * @param chunkToSend items to transfer
     * @return true if the transfer succeeded; false otherwise
     */
    public boolean transferData(List<T> chunkToSend);
}
