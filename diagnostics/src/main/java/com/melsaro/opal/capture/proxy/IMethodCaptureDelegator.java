/*
 * Adds setters for a listener and a delegate IMethodCapture.
 */
package com.melsaro.opal.capture.proxy;

public interface IMethodCaptureDelegator extends IMethodCapture {

    void setListener(IMethodCapture listener);

    void setDelegate(IMethodCapture delegate);

}
