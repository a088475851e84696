/*
 * Base for method events, adding a transaction instance id to the threaded-event fields. The
 * abstract StreamFormat reads and writes that id as one long right after the IThreadedEvent data,
 * so the start and end formats append their own fields after it; the abstract StandardImpl stores
 * it through initIMethodEvent.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IMethodEvent extends IThreadedEvent, ITransactionEvent
{
    @Override
    long getTransactionInstanceId();

    void initIMethodEvent(long lrTxnId);


    public static abstract class StreamFormat extends IThreadedEvent.StreamFormat
    {
        @Override
        protected void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            // Inherited threaded-event fields must be read first to leave the stream at the long
            // id.
            super.readInto(streamable, dataIn, version);
            IMethodEvent event = (IMethodEvent)streamable;
            event.initIMethodEvent(dataIn.readLong());
        }

        @Override
        protected void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            IMethodEvent event = (IMethodEvent)streamable;
            dataOut.writeLong(event.getTransactionInstanceId());
        }
    }

    public static abstract class StandardImpl extends IThreadedEvent.StandardImpl
                               implements IMethodEvent
    {
        /**
         * Returned by getTransactionInstanceId and printed as lrTxnId in toString.
         */
        private long lrTxnId;

        @Override
        public final void initIMethodEvent(long lrTxnId)
        {
            this.lrTxnId = lrTxnId;
        }

		@Override
        public final long getTransactionInstanceId()
        {
            return lrTxnId;
        }

        @Override
        public String toString()
        {
            return super.toString() + ", lrTxnId=" + lrTxnId;
        }
    }
}
