/*
 * Declares how incoming socket bytes become ICaptureEvent objects, either one at a time through
 * nextEvent or as a list through handleEvents. It also declares queries for the available event
 * count and a full data block, three buffer metrics, a settable CaptureEventStream, and close and
 * isClosed.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;

import java.io.IOException;
import java.util.List;

/**
 * class which takes bytes over a socket and make them into events. 
 * 
 */
public interface IIncomingEventStream {

    public abstract IMonitorMetric getBufferCountMetric();
    
    public abstract IMonitorMetric getBytesBufferedMetric();
    
    public abstract IMonitorMetric getBufferUsageMetric();
    
    public abstract void setCaptureEventStream(CaptureEventStream captureEventStream);
    
    public abstract int getAvailableEventCount() throws IOException;
    
    public abstract ICaptureEvent nextEvent() throws IOException;
    
    public abstract boolean hasFullDataBlock() throws IOException;
    
    public abstract void close();
    
    public abstract boolean isClosed();
    
    public abstract List<ICaptureEvent> handleEvents() throws IOException;

}
