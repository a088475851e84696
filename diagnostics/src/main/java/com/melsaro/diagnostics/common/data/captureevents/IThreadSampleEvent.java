/*
 * Defines the capture event that records one sample of a thread: its state and its stack trace,
 * both as text. The StreamFormat appends the two strings after the threaded-event header using the
 * any-string encoding, and it does not depend on the sender's version. StandardImpl stores them,
 * reports event type 29 and dispatches to the visitor's thread-sample callback.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IThreadSampleEvent extends IThreadedEvent {

    String getThreadState();

    String getStackTrace();

    void initIThreadSampleEvent(String threadState, String stack);

    public static class StreamFormat extends IThreadedEvent.StreamFormat {
        public static final StreamFormat INSTANCE = new StreamFormat();

        protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
            super.readInto(streamable, in, remoteVersion);
            IThreadSampleEvent te = (IThreadSampleEvent) streamable;

            // The state is read before the stack, matching the order in write; because arguments
            // are evaluated left to right, swapping the two calls in write would swap the fields
            // here.
            te.initIThreadSampleEvent(
                    readAnyString(in),                        //threadState
                    readAnyString(in)                         //stack
            );
        }

        protected void write(Streamable streamable, DataOutput out) throws IOException {
            super.write(streamable, out);
            IThreadSampleEvent tse = (IThreadSampleEvent) streamable;
            writeAnyString(out, tse.getThreadState());
            writeAnyString(out, tse.getStackTrace());
        }
    }

    public static class StandardImpl extends IThreadedEvent.StandardImpl implements IThreadSampleEvent {

        private String threadState;
        private String stackTrace;

        @Override
        public Streamable.Format getStreamFormat() {
            return IThreadSampleEvent.StreamFormat.INSTANCE;
        }

        @Override
        public final void initIThreadSampleEvent(String threadState, String stack) {
            // The parameter named stack is stored as stackTrace, which getStackTrace returns.
            this.threadState = threadState;
            this.stackTrace = stack;
        }

        @Override
        public void visit(CaptureEventVisitor visitor) {
            visitor.visitThreadSampleEvent(this);
        }

        @Override
        public byte getEventType() {
            return 29;
        }

        public String getThreadState() {
            return threadState;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public String toString() {
            return super.toString() +
                    ", threadState=" + threadState +
                    ", stackTrace=" + stackTrace;
        }
    }
}
