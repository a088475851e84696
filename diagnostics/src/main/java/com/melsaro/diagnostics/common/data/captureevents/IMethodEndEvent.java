/*
 * Represents the end of a method call, tied to its start by the start event's instance id and
 * carrying a flag byte plus optional exception details. StreamFormat adds, after the IMethodEvent
 * fields, the start instance id and the flags, then three exception strings when the
 * exception-thrown bit is set; on read, the version also gates those strings. StandardImpl stores
 * what an init call supplies, derives its boolean answers by masking the flag byte, and hands
 * itself to visitMethodEndEvent.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IMethodEndEvent extends IMethodEvent
{
    /**
     * Single-bit flags packed into one byte; several can be set at once, for example 33 means an
     * exception was thrown and it is of interest.
     */
    public static final byte FLAGS_EXCEPTION_THROWN = 1;
    public static final byte FLAGS_CHILDREN_TRIMMED = 2;
    public static final byte FLAGS_TIMED_OUT = 4;
    public static final byte FLAGS_WAS_CACHED = 8;
    public static final byte FLAGS_WS_OPERATION = 16;
    public static final byte FLAGS_EXCEPTION_OF_INTEREST = 32;

    boolean wasExceptionThrown();

    boolean isExceptionOfInterest();

    /**
     * Gets a value indicating whether this event's subtree (or some sequences
     * therein) has been trimmed from the CaptureEventTree.
     * @return true if this event's subtree has been trimmed.
     */
    public boolean getChildrenTrimmed();

    public boolean isWebServiceOperation();

    /** flags */
    public byte getFlags();

    /**
     * Instance id of the matching start event, written as an int right after the inherited method
     * fields.
     */
    public int getStartEventInstanceId();

    public String getExceptionType();

    public String getExceptionStackTrace();

    public String getExceptionMessage();

    void initIMethodEndEvent(int startEventInstanceId, byte flags);

    void initIMethodEndEvent(int startEventInstanceId, byte flags,
                             String exceptionType, String stackTrace, String exceptionMessage);

    public static class StreamFormat extends IMethodEvent.StreamFormat
    {
        public static final StreamFormat INSTANCE = new StreamFormat();

        @Override
        public void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            super.readInto(streamable, dataIn, version);
            IMethodEndEvent event = (IMethodEndEvent)streamable;
            int startEventInstanceId = dataIn.readInt();
            byte flags = dataIn.readByte();
            // The three strings are read only when the stream version is at least 19 and the
            // FLAGS_EXCEPTION_THROWN bit is set; at version 19, flags 5 leads to reading them and
            // flags 4 does not, in which case the two-argument init leaves all three null.
            if(version >= 19 && (FLAGS_EXCEPTION_THROWN ==
                   (flags & FLAGS_EXCEPTION_THROWN)) )
            {
                // Order is type, stack trace, message, the same order write uses.
                String exceptionType = Format.readAnyString(dataIn);
                String stackTrace = Format.readAnyString(dataIn);
                String exceptionMessage = Format.readAnyString(dataIn);
                event.initIMethodEndEvent(startEventInstanceId, flags, exceptionType, stackTrace, exceptionMessage);
            }
            else
            {
                event.initIMethodEndEvent(startEventInstanceId, flags);
            }

        }

        @Override
        public void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            IMethodEndEvent event = (IMethodEndEvent)streamable;
            dataOut.writeInt(event.getStartEventInstanceId());
            dataOut.writeByte(event.getFlags());
            // This flag test alone decides whether the strings follow, so the flag byte written
            // just above tells a reader whether to expect them.
            if( 0 != (event.getFlags() & FLAGS_EXCEPTION_THROWN ) )
            {
                Streamable.Format.writeAnyString(dataOut, event.getExceptionType());
                Streamable.Format.writeAnyString(dataOut, event.getExceptionStackTrace());
                Streamable.Format.writeAnyString(dataOut, event.getExceptionMessage());
            }
        }

    }

    public static class StandardImpl extends IMethodEvent.StandardImpl
                               implements IMethodEndEvent
    {
        private int startEventInstanceId;
        private byte flags;
        private String exceptionType;
        private String stackTrace;
        /**
         * Null unless set through the five-argument init; the two-argument overload resets all
         * three to null.
         */
        private String exceptionMessage;

        @Override
        public byte getEventType()
        {
            // Type code for method end events; not final, so a subclass can override it.
            return 2;
        }

		@Override
        public Format getStreamFormat()
        {
            return IMethodEndEvent.StreamFormat.INSTANCE;
        }

        @Override
        public final void initIMethodEndEvent(int startEventInstanceId, byte flags)
        {
            this.startEventInstanceId = startEventInstanceId;
            this.flags = flags;
            // Clears the exception strings so an object filled earlier by the five-argument init
            // does not keep stale details when reinitialised without an exception.
            this.exceptionType = null;
            this.stackTrace = null;
            this.exceptionMessage = null;
        }

        @Override
        public final void initIMethodEndEvent(int startEventInstanceId, byte flags,
                             String exceptionType, String stackTrace, String exceptionMessage)
        {
            this.startEventInstanceId = startEventInstanceId;
            this.flags = flags;
            this.exceptionType = exceptionType;
            this.stackTrace = stackTrace;
            this.exceptionMessage = exceptionMessage;
        }

        @Override
        public final int getStartEventInstanceId()
        {
            return startEventInstanceId;
        }

        @Override
        public final String getExceptionType()
        {
            return this.exceptionType;
        }

        @Override
        public final String getExceptionStackTrace()
        {
            return this.stackTrace;
        }

        @Override
        public final String getExceptionMessage()
        {
            return this.exceptionMessage;
        }

		@Override
        public final boolean wasExceptionThrown()
        {
            // Each of these tests masks one bit, so they are independent: flags 3 makes both
            // wasExceptionThrown and getChildrenTrimmed true.
            return 0 != (flags & FLAGS_EXCEPTION_THROWN);
        }

        @Override
        public final boolean isExceptionOfInterest()
        {
            return 0 !=  (flags & FLAGS_EXCEPTION_OF_INTEREST);
        }

        @Override
        public boolean getChildrenTrimmed()
        {
            return 0 != (flags & FLAGS_CHILDREN_TRIMMED);
        }

        @Override
        public boolean isWebServiceOperation()
        {
            return 0 != (flags & FLAGS_WS_OPERATION);
        }

        @Override
        public byte getFlags()
        {
            return flags;
        }

        @Override
        public void visit(CaptureEventVisitor visitor)
        {
            visitor.visitMethodEndEvent(this);
        }

        @Override
        public String toString()
        {
            return super.toString() + ", startEventInstanceId=" + startEventInstanceId +
                ", exceptionThrown=" + wasExceptionThrown() +
                ", isWsOperation=" + isWebServiceOperation();
        }
    }
}
