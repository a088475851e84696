package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;

/**
 * Interface encapsulating transaction bucket.
 */
public interface ITxnBucket {

    /**
     * Returns the txn type of bucket.
     */
    public int getTxnType();

    /**
     * Returns bucket start time.
     */
    public OpalTimestamp getStartTime();

}
