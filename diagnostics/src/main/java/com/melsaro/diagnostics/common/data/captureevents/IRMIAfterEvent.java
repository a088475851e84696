/*
 * Defines the capture event that closes a remote call, and its binary encoding. Serialization goes
 * through the shared StreamFormat singleton. The inherited threaded-event fields come first, then
 * one int holding the instance id of the matching before event, and readInto consumes them in the
 * same order that write emits them. StandardImpl stores that id, reports event type 14 and record
 * type 109, and hands itself to the visitor's RMI-after callback.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IRMIAfterEvent extends IThreadedEvent, IDDEvent {

    int getBeforeEventInstanceId();

    void initIRMIAfterEvent(int eventInstanceId);

    public static class StreamFormat extends IThreadedEvent.StreamFormat {
        public static final StreamFormat INSTANCE = new StreamFormat();

        private StreamFormat() {
        }

        protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
            super.readInto(streamable, in, remoteVersion);
            IRMIAfterEvent te = (IRMIAfterEvent) streamable;

            // The single trailing int is read after super.readInto has consumed the threaded-event
            // header, so any field added here must also be written after super.write, at the same
            // position.
            te.initIRMIAfterEvent(in.readInt()); //eventInstanceId
        }

        protected void write(Streamable streamable, DataOutput out) throws IOException {
            super.write(streamable, out);
            IRMIAfterEvent te = (IRMIAfterEvent) streamable;
            out.writeInt(te.getBeforeEventInstanceId());
        }
    }

    public static class StandardImpl extends IThreadedEvent.StandardImpl implements IRMIAfterEvent {


        public int beforeEventInstanceId;

        @Override
        public final int getDDRecordType() {
            return 109;
        }

        @Override
        public final int getBeforeEventInstanceId() {
            return beforeEventInstanceId;
        }

        @Override
        public final void initIRMIAfterEvent(int beforeEventInstanceId) {
            this.beforeEventInstanceId = beforeEventInstanceId;
        }

        @Override
        public final byte getEventType() {
            return 14;
        }

        @Override
        public final Streamable.Format getStreamFormat() {
            return IRMIAfterEvent.StreamFormat.INSTANCE;
        }

        public void visit(CaptureEventVisitor visitor) {
            visitor.visitRMIAfterEvent(this);
        }
        
        @Override 
        public String toString()    {
            return super.toString() +
                   ", beforeEventInstanceId=" + beforeEventInstanceId;
        }
    }
}
