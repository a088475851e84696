/*
 * Records that a thread acquired a monitor, with when it entered, how long it waited and its event
 * instance id. StreamFormat appends two longs and an int after the IMonitorEvent fields and reads
 * them back into initIMonitorAcquiredEvent in the same order. StandardImpl keeps the two times in
 * its own fields and the id in the inherited eventInstance field, and hands itself to
 * visitMonitorAcquiredEvent.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IMonitorAcquiredEvent extends IMonitorEvent
{
    public long getEnterTimestamp();
    public long getWaitTime();
    public int getEventInstance();

    void initIMonitorAcquiredEvent(long enterTimestamp, long waitTime, int wlsEventId);

    public static class StreamFormat extends IMonitorEvent.StreamFormat
    {
        public static final StreamFormat INSTANCE
                       = new StreamFormat();

        private StreamFormat() { }

        @Override
        protected void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException
        {
            super.readInto(streamable, dataIn, version);
            IMonitorAcquiredEvent event = (IMonitorAcquiredEvent)streamable;
            event.getCaptureEventStream();
            // Arguments are evaluated left to right, so the wire order is enter timestamp, wait
            // time, event instance, as write produces.
            event.initIMonitorAcquiredEvent(dataIn.readLong(),
                                            dataIn.readLong(),
                                            dataIn.readInt());
        }

        @Override
        protected void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            IMonitorAcquiredEvent event = (IMonitorAcquiredEvent)streamable;
            dataOut.writeLong(event.getEnterTimestamp());
            dataOut.writeLong(event.getWaitTime());
            dataOut.writeInt(event.getEventInstance());
        }
    }

    public static class StandardImpl extends IMonitorEvent.StandardImpl
                               implements IMonitorAcquiredEvent
    {
        /**
         * Both times are longs taken as-is from the stream; no unit or range is checked.
         */
        private long enterTimestamp;
    	private long waitTime;


    /**
     * Returns -1 as the DD record type, unlike the releasing event, which returns 108.
     */
    @Override
    public final int getDDRecordType()
    {
        return -1;
    }


        @Override
        public final long getEnterTimestamp()
        {
            return enterTimestamp;
        }


    @Override
    public final long getWaitTime()
    {
        return waitTime;
    }


            /**
             * The third argument is stored as this event's eventInstance, the value a releasing
             * event names through getAcquireEventInstanceId.
             */
            @Override
            public final void initIMonitorAcquiredEvent(long enterTimestamp, long waitTime, int wlsEventId)
            {
                this.enterTimestamp = enterTimestamp;
            	this.waitTime = waitTime;
                this.eventInstance = wlsEventId;
            }

        @Override
        public final byte getEventType()
        {
            return 8;
        }

		@Override
        public final Format getStreamFormat()
        {
            return IMonitorAcquiredEvent.StreamFormat.INSTANCE;
        }


        @Override
        public void visit(CaptureEventVisitor visitor)
        {
            visitor.visitMonitorAcquiredEvent(this);
        }

        @Override
        public String toString()
        {
            return super.toString() + ", enterTime=" + enterTimestamp + ", waitTime=" + waitTime;
        }
    }
}
