/*
 * Represents the start of a method call, carrying an event instance id and a method argument token
 * after the IMethodEvent fields. StreamFormat writes the instance id and then the token as two
 * ints and reads them back in that order through initIMethodStartEvent. StandardImpl stores the
 * token itself and puts the instance id into the eventInstance field it inherits, which
 * getEventInstance reports.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IMethodStartEvent extends IMethodEvent
{
    int getMethodArgToken();

    public int getEventInstance();

    void initIMethodStartEvent(int methodEventInstance, int methodArgToken);

    public static class StreamFormat extends IMethodEvent.StreamFormat
    {
        public static final StreamFormat INSTANCE = new StreamFormat();

        @Override
        public void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            super.readInto(streamable, dataIn, version);
            IMethodStartEvent event = (IMethodStartEvent)streamable;
            // Left-to-right argument evaluation makes the first int the event instance and the
            // second the argument token, matching write.
            event.initIMethodStartEvent(dataIn.readInt(), dataIn.readInt());
        }

        @Override
        public void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            IMethodStartEvent event = (IMethodStartEvent)streamable;
            dataOut.writeInt(event.getEventInstance());
            dataOut.writeInt(event.getMethodArgToken());
        }
    }

    public static class StandardImpl extends IMethodEvent.StandardImpl
                               implements IMethodStartEvent
    {
        private int methodArgToken;

        @Override
        public final int getMethodArgToken()
        {
            return methodArgToken;
        }

        @Override
        public byte getEventType()
        {
            // Fixed type code 1; not final, so a subclass may override it.
            return 1;
        }

		@Override
        public Format getStreamFormat()
        {
            return IMethodStartEvent.StreamFormat.INSTANCE;
        }


        @Override
        public final void initIMethodStartEvent(int methodEventInstance, int methodArgToken)
        {
            this.eventInstance = methodEventInstance;
            this.methodArgToken = methodArgToken;
        }


        @Override
        public void visit(CaptureEventVisitor visitor)
        {
            visitor.visitMethodStartEvent(this);
        }

        @Override
        public String toString()
        {
            return super.toString() + ", methodArgToken=" + methodArgToken;
        }
    }
}
