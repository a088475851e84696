package com.melsaro.diagnostics.common.data.capture;

import java.util.Set;

public interface IUTQueryResultListener {
    /**
     * Waits up to timeToWait for server-request ids and reports whether the one matching these ids
     * arrived.
     */
    boolean waitForSrIdsAndFindSpecific(long timeToWait, long qId, long rId, String srClientId) throws InterruptedException;
    
    Set<String> waitForSrIds(long timeout) throws InterruptedException;
    
    /**
     * Generic query capture data capture waiting method, 
     *  returns the generic query result that provides
     *  a getData() method to retrieve data.
     *  
     * Waits at most timeout milliseconds for data, will 
     *  return null if timeout occurs before data
     *  is received. 
     *  
     * The returned type should be cast to the type of data
     *  that was expected.  
     *  
     * NOTE: catch cast exceptions to detect data type mismatches
     * 
     * @param timeout milliseconds to wait, 0 for wait forever
     * @return query capture result set that holds the data
     */
    Object waitForGenericQueryResult(long timeout) throws InterruptedException;
}
