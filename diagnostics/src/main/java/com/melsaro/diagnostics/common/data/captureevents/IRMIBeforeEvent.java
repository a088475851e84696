/*
 * Defines the capture event that opens a remote call, and its binary encoding. After the
 * threaded-event header the stream holds, in order: the event instance, the method-name token, the
 * unique key, the caller flag, the port, the host name and a unique id. write emits them and
 * readInto consumes them in that exact sequence. StandardImpl keeps the values and stores the
 * event instance in the inherited protected field, so the inherited getEventInstance returns it.
 * It reports event type 13 and dispatches to the visitor's RMI-before callback.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IRMIBeforeEvent extends IThreadedEvent, IDDEvent {

    /**
     * Implemented by the final getter in IThreadedEvent.StandardImpl, which returns the field that
     * initIRMIBeforeEvent sets.
     */
    int getEventInstance();

    /**
     * The token for the remote method call.
     */
    int getMethodNameToken();

    boolean isCaller();

    /**
     * @return The unique key for the call.
     */
    String getUniqueKey();

    long getPortNumber();

    /**
     * Returns the remote host name or <code>null</code> for local calls.
     */
    String getHostName();

    int getUniqueId();

    /**
     * Sets every value at once; readInto calls it once per decoded event, after the threaded-event
     * header has been filled in by the superclass reader.
     */
    void initIRMIBeforeEvent(int eventInstance, int methodNameToken, String uniqueKey, boolean caller,
            long portNumber, String hostName, int uniqueId);

    public static class StreamFormat extends IThreadedEvent.StreamFormat {
        public static final StreamFormat INSTANCE = new StreamFormat();

        private StreamFormat() {
        }

        protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
            super.readInto(streamable, in, remoteVersion);
            IRMIBeforeEvent te = (IRMIBeforeEvent) streamable;

            // Java evaluates these arguments left to right, so each read lands in the parameter it
            // matches; reordering the arguments, or the calls in write, would shift every later
            // field.
            te.initIRMIBeforeEvent(
                    in.readInt(),                               //eventInstance
                    in.readInt(),                               //methodNameToken
                    readShortString(in),                        //uniqueKey
                    in.readBoolean(),                           //caller
                    in.readLong(),                              //portNumber
                    readShortString(in),                        //hostName
                    in.readInt());                              //uniqueId
        }

        protected void write(Streamable streamable, DataOutput out) throws IOException {
            super.write(streamable, out);
            IRMIBeforeEvent te = (IRMIBeforeEvent) streamable;
            out.writeInt(te.getEventInstance());
            out.writeInt(te.getMethodNameToken());
            // Both strings use the base format's short-string encoding rather than the any-string
            // encoding used by the fragment and sample events, so readInto must read them with
            // readShortString.
            writeShortString(out, te.getUniqueKey());
            out.writeBoolean(te.isCaller());
            out.writeLong(te.getPortNumber());
            writeShortString(out, te.getHostName());
            out.writeInt(te.getUniqueId());
        }
    }


    public static class StandardImpl extends IThreadedEvent.StandardImpl implements IRMIBeforeEvent {
        public int methodNameToken;
        public String uniqueKey;
        public boolean isCaller;
        public long portNumber;
        public String hostName;
        public int uniqueId;


        public final int getDDRecordType() {
            return -1;
        }

        public final void initIRMIBeforeEvent(int eventInstance, int methodNameToken, String uniqueKey,
                boolean isCaller, long portNumber, String hostName, int uniqueId) {
            // eventInstance is the protected field declared in IThreadedEvent.StandardImpl; this
            // class declares no field of its own for it.
            this.eventInstance = eventInstance;
            this.methodNameToken = methodNameToken;
            this.uniqueKey = uniqueKey;
            this.isCaller = isCaller;
            this.portNumber = portNumber;
            this.hostName = hostName;
            this.uniqueId = uniqueId;
        }

        public final int getMethodNameToken() {
            return methodNameToken;
        }

        public final boolean isCaller() {
            return isCaller;
        }

        public final String getUniqueKey() {
            return uniqueKey;
        }

        public final long getPortNumber() {
            return portNumber;
        }

        public final String getHostName() {
            return hostName;
        }

        public final int getUniqueId() {
            return uniqueId;
        }

        public final byte getEventType() {
            return 13;
        }

        public final Streamable.Format getStreamFormat() {
            return IRMIBeforeEvent.StreamFormat.INSTANCE;
        }

        public void visit(CaptureEventVisitor visitor) {
            visitor.visitRMIBeforeEvent(this);
        }

        @Override 
        public String toString()    {
            return super.toString() +
                   ", eventInstance='" + eventInstance + '\'' +
                   ", methodNameToken='" + methodNameToken + '\'' +
                   ", uniqueKey='" + uniqueKey + '\'' +
                   ", isCaller=" + isCaller;
        }
    }
}
