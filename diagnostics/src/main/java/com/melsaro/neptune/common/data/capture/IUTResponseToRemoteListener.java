package com.melsaro.neptune.common.data.capture;

/**
 * Interface for registered listeners to UTResponseToRemoteData.
 */
public interface IUTResponseToRemoteListener {
    /**
     * Deserializes a data element received on a generic query.
     *
     * @param nTimeoutMs timeout in millisecond
     * @return the list of items in the query as an Object
     * @exception InterruptedException thrown if the thread is interrupted while waiting
     */
    public Object waitForGenericResponseToRemote(long nTimeoutMs) throws InterruptedException;

    /**
     * Deserializes a data element received on a UTResponseToRemoteData query for specific signal count or
     * signal register.
     *
     * @param nTimeoutMs timeout in millisecond
     * @param sName      name of the signal
     * @return the list of items in the query as a boolean array
     * @exception InterruptedException thrown if the thread is interrupted while waiting
     */
    public boolean[] deserializeSpecificSR(long nTimeoutMs, String sName) throws InterruptedException;
}
