/*
 * Base for the LWMD events: adds one long sample timestamp on top of the ICaptureEvent fields. The
 * abstract StreamFormat reads and writes that long right after the ICaptureEvent data and before
 * whatever a subclass format appends, and the abstract StandardImpl stores it through
 * initILWMDEvent and exposes it through getSampleTimestamp.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ILWMDEvent extends ICaptureEvent
{
    long getSampleTimestamp();

    void initILWMDEvent(long mapEntryExitTime);

    public static abstract class StreamFormat extends ICaptureEvent.StreamFormat
    {
        @Override
        protected void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            // The ICaptureEvent fields come first on the wire, so they must be read before the
            // long.
            super.readInto(streamable, dataIn, version);
            ILWMDEvent event = (ILWMDEvent)streamable;
            event.initILWMDEvent(dataIn.readLong());
        }

        @Override
        protected void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            ILWMDEvent event = (ILWMDEvent)streamable;
            dataOut.writeLong(event.getSampleTimestamp());
        }
    }

    public static abstract class StandardImpl extends ICaptureEvent.StandardImpl
                               implements ILWMDEvent
    {
        /**
         * Backs getSampleTimestamp; the field name differs from the accessor, but both refer to
         * one value, which toString prints as sampleTimestamp.
         */
        private long mapEntryExitTime;

        @Override
        public final void initILWMDEvent(long mapEntryExitTime)
        {
            this.mapEntryExitTime = mapEntryExitTime;
        }

		@Override
        public final long getSampleTimestamp()
        {
            return mapEntryExitTime;
        }

        @Override
        public String toString()
        {
            return super.toString() + ", sampleTimestamp=" + mapEntryExitTime;
        }
    }
}
