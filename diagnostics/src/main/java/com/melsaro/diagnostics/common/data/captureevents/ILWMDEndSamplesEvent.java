/*
 * Describes an event that carries a single count of events, and gives it a binary stream format
 * and a stored implementation. StreamFormat writes the fields inherited from ILWMDEvent first and
 * then one int count, and reads them back in the same order, passing the count to
 * initILWMDEndSamplesEvent. StandardImpl holds the count, returns it through getEventCount, and
 * hands itself to visitLWMDEndSamplesEvent when visited.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ILWMDEndSamplesEvent extends ILWMDEvent
{
    public int getEventCount();

    void initILWMDEndSamplesEvent(int eventCount);

    public static class StreamFormat extends ILWMDEvent.StreamFormat
    {
        public static final StreamFormat INSTANCE = new StreamFormat();

        private StreamFormat() { }

        @Override
        public void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            // The parent format must consume the inherited fields first so the stream is
            // positioned at the count; reading the int earlier would take bytes from the sample
            // timestamp instead.
            super.readInto(streamable, dataIn, version);
            ILWMDEndSamplesEvent event = (ILWMDEndSamplesEvent)streamable;
            event.initILWMDEndSamplesEvent(dataIn.readInt());
        }

        @Override
        public void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            ILWMDEndSamplesEvent event = (ILWMDEndSamplesEvent)streamable;
            dataOut.writeInt(event.getEventCount());
        }
    }

    public static class StandardImpl extends ILWMDEvent.StandardImpl
                               implements ILWMDEndSamplesEvent
    {
        @Override
        public final byte getEventType()
        {
            // Fixed type code for this class; the method is final, so subclasses cannot report a
            // different code.
            return 20;
        }

		@Override
        public final Format getStreamFormat()
        {
            return ILWMDEndSamplesEvent.StreamFormat.INSTANCE;
        }


        private int eventCount;

        @Override
        public final void initILWMDEndSamplesEvent(int eventCount)
        {
            this.eventCount = eventCount;
        }

        @Override
        public final int getEventCount()
        {
            return eventCount;
        }



        @Override
        public void visit(CaptureEventVisitor visitor)
        {
            visitor.visitLWMDEndSamplesEvent(this);
        }

        @Override
        public String toString()
        {
            return super.toString() + ", eventCount=" + eventCount;
        }
    }
}
