/*
 * Capture event stream whose method start and end factories return the IDDMethodStartEvent and
 * IDDMethodEndEvent standard implementations, overriding those two factories of
 * StandardImplCaptureEventStream.
 */
package com.melsaro.diagnostics.common.data.captureevents;

public class DDCaptureEventStream extends StandardImplCaptureEventStream
{
    protected DDCaptureEventStream() {
    }

    /** A singleton of CaptureEventStream. */
    public static final DDCaptureEventStream INSTANCE = new DDCaptureEventStream();
    
    @Override
    public IMethodStartEvent newIMethodStartEvent()
    {
        return new IDDMethodStartEvent.StandardImpl();
    }

    @Override
    public IMethodEndEvent newIMethodEndEvent()
    {
        return new IDDMethodEndEvent.StandardImpl();
    }

}
