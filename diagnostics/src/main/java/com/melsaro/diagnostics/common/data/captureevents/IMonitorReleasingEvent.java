/*
 * Records that a thread is releasing a monitor and links the release to its acquisition by the
 * acquired event's instance id. StreamFormat appends that id as one int after the IMonitorEvent
 * fields and passes it to initIMonitorReleasingEvent on read. StandardImpl stores it, reports DD
 * record type 108 and event type code 9, and hands itself to visitMonitorReleasingEvent.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IMonitorReleasingEvent extends IMonitorEvent
{
    /**
     * Gets the EventData.eventInstance value of the MonitorAcquiredEvent
     * that is matched.
     *
     * @return The eventInstance ID of the matching acquiring event.
     */
    public int getAcquireEventInstanceId();

    public void initIMonitorReleasingEvent(int eventInstance);

    public static class StreamFormat extends IMonitorEvent.StreamFormat
    {
        public static final StreamFormat INSTANCE = new StreamFormat();

        private StreamFormat() { }

        @Override
        protected void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            super.readInto(streamable, dataIn, version);
            IMonitorReleasingEvent event = (IMonitorReleasingEvent)streamable;
            // The single int read here follows the monitor object, thread name token and wait flag
            // that the parent format consumed.
            event.initIMonitorReleasingEvent(dataIn.readInt());
        }

        @Override
        protected void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            IMonitorReleasingEvent event = (IMonitorReleasingEvent)streamable;
            dataOut.writeInt(event.getAcquireEventInstanceId());
        }
    }

    public static class StandardImpl extends IMonitorEvent.StandardImpl
                               implements IMonitorReleasingEvent
    {
        /**
         * Package-private rather than private, so other classes in this package can read or set it
         * without going through initIMonitorReleasingEvent.
         */
        int acquireEventInstanceId;

        @Override
        public final int getDDRecordType()
        {
            return 108;
        }

		@Override
        public final int getAcquireEventInstanceId()
		{
            return acquireEventInstanceId;
        }

        @Override
		public final void initIMonitorReleasingEvent(int eventInstance)
        {
			// The parameter named eventInstance is the acquire event's instance id; this event's
			// own eventInstance field is not touched.
			this.acquireEventInstanceId = eventInstance;
        }


        @Override
        public final byte getEventType()
        {
            return 9;
        }

		@Override
        public final Format getStreamFormat()
        {
            return IMonitorReleasingEvent.StreamFormat.INSTANCE;
        }


        @Override
        public void visit(CaptureEventVisitor visitor)
        {
            visitor.visitMonitorReleasingEvent(this);
        }

        @Override
        public String toString()
        {
            return super.toString() + ", acquireEventInstanceId=" + acquireEventInstanceId;
        }
    }
}
