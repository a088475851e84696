/*
 * Base for monitor events, adding the monitor object, a thread name token and a flag telling
 * whether the acquire served a wait() call, on top of the threaded-event fields. The abstract
 * StreamFormat writes these three after the IThreadedEvent data, the object through IObjectData's
 * own format, and reads them back in the same order into initIMonitorEvent. The abstract
 * StandardImpl only stores and returns them, and subclass formats add their fields after these.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IMonitorEvent extends IThreadedEvent, IDDEvent
{
    public IObjectData getMonitorObject();
    public int getThreadNameToken();
    /** True if the monitor was being acquired to support a wait() call. */
    public boolean wasForWait();

    void initIMonitorEvent(IObjectData monitorObject, int threadNameToken, boolean wasForWait);

    public static abstract class StreamFormat extends IThreadedEvent.StreamFormat
    {
        @Override
        protected void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            super.readInto(streamable, dataIn, version);
            IMonitorEvent event = (IMonitorEvent)streamable;
            // The object reader is given the event's CaptureEventStream and the stream version, so
            // that stream must be reachable from the event at this point; arguments are evaluated
            // left to right, so the object is read before the int token and the boolean.
            CaptureEventStream captureEventStream = event.getCaptureEventStream();
            event.initIMonitorEvent(
                        IObjectData.StreamFormat.INSTANCE.read(captureEventStream, dataIn, version),
                        dataIn.readInt(),
                        dataIn.readBoolean());
        }

        @Override
        protected void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            IMonitorEvent event = (IMonitorEvent)streamable;
            IObjectData.StreamFormat.INSTANCE.write(event.getMonitorObject(), dataOut);
            dataOut.writeInt(event.getThreadNameToken());
            // writeBoolean stores one byte, which readBoolean reads back.
            dataOut.writeBoolean(event.wasForWait());
        }
    }

    public static abstract class StandardImpl extends IThreadedEvent.StandardImpl
                               implements IMonitorEvent
    {
        private IObjectData monitorObject;
        private int threadNameToken;
        private boolean wasForWait;

        @Override
        public final IObjectData getMonitorObject()
        {
            return monitorObject;
        }

        @Override
        public final int getThreadNameToken()
        {
            return threadNameToken;
        }

        @Override
        public final boolean wasForWait()
        {
            return wasForWait;
        }

        @Override
        public final void initIMonitorEvent(
            IObjectData monitorObject, int threadNameTokenValue, boolean wasForWaitValue)
        {
            this.monitorObject = monitorObject;
            // Stored as given; the token is an int reference, not the thread name itself.
            threadNameToken = threadNameTokenValue;
            wasForWait = wasForWaitValue;
        }

        @Override
        public String toString()
        {
            return super.toString() + ", monitorObject=" + monitorObject +
                ", threadNameToken=" + threadNameToken +
                ", wasForWait=" + wasForWait;
        }
    }
}
