/*
 * Declares one operation that derives a TID string from a given TID.
 */
package com.melsaro.opal.capture.proxy;

public interface ISAPCapture {

    public String generateHomogeneousTID(String tid);
    
}
