/*
 * Defines the capture event that ends a remote fragment, and its version-dependent binary
 * encoding. write always emits the threaded-event header followed by a long adjusted end time and
 * an int URI token. readInto picks which fields to consume from the sender's protocol version and
 * fills the rest with -1 or null. StandardImpl stores the values, reports event type 25 and
 * dispatches to the visitor's remote-fragment-end callback.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IRemoteFragmentEndEvent extends IThreadedEvent {

    long getAdjustedEndTime();

    int getURIToken();

    /**
     * Also takes an HTTP status code and description, though the getters on this interface expose
     * only the end time and the URI token.
     */
    void initIRemoteFragmentEndEvent(int httpStatusCode, String httpDescription, long adjustedEndTime, int uriToken);

    public static class StreamFormat extends IThreadedEvent.StreamFormat {
        public static final StreamFormat INSTANCE = new StreamFormat();

        private StreamFormat() {
        }

        protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
            super.readInto(streamable, in, remoteVersion);
            IRemoteFragmentEndEvent te = (IRemoteFragmentEndEvent) streamable;
            // Branches by version: 21 and up read the end time and the URI token; 20 reads only
            // the end time; 17 and 18 read a status code and an any-string description; any other
            // version reads nothing beyond the header. For example, a version 19 stream falls to
            // the last branch and yields -1, null, -1, -1.
            if (remoteVersion >= 21) {
                te.initIRemoteFragmentEndEvent(-1, null, in.readLong(), in.readInt()); //httpStatus, httpDescription, adjustedEndTime, uriToken
            } else if (remoteVersion >= IThreadedEvent.MATTERHORN_EVENTS_UPDATES_VERSION) {
                te.initIRemoteFragmentEndEvent(-1, null, in.readLong(), -1); //httpStatus, httpDescription, adjustedEndTime, uriToken
            } else if (remoteVersion >= IThreadedEvent.HURRICATE_EVENTS_UPDATES_VERSION &&
                    remoteVersion < IThreadedEvent.BLUESTREAK_EVENTS_UPDATES_VERSION) {
                te.initIRemoteFragmentEndEvent(in.readInt(), Format.readAnyString(in), -1, -1); //httpStatus, httpDescription, adjustedEndTime, uriToken
            } else {
                te.initIRemoteFragmentEndEvent(-1, null, -1, -1); //httpStatus, httpDescription, adjustedEndTime, uriToken
            }
        }

        protected void write(Streamable streamable, DataOutput out) throws IOException {
            super.write(streamable, out);
            IRemoteFragmentEndEvent event = (IRemoteFragmentEndEvent) streamable;
            out.writeLong(event.getAdjustedEndTime());
            out.writeInt(event.getURIToken());
        }

    }

    public static class StandardImpl extends IThreadedEvent.StandardImpl implements IRemoteFragmentEndEvent {

        private int httpStatusCode;
        private String httpDescription;
        private long adjustedEndTime;
        private int uriToken;

        /**
         * The parameter order is code, description, end time, token, which is the order each
         * readInto branch passes them in.
         */
        public final void initIRemoteFragmentEndEvent(int code, String description, long adjEndTime, int uriToken) {
            this.httpStatusCode = code;
            this.httpDescription = description;
            this.adjustedEndTime = adjEndTime;
            this.uriToken = uriToken;
        }

        @Override
        public final byte getEventType() {
            return 25;
        }

        @Override
        public final long getAdjustedEndTime() {
            return adjustedEndTime;
        }

        @Override
        public final int getURIToken() {
            return uriToken;
        }

        public void visit(CaptureEventVisitor visitor) {
            visitor.visitRemoteFragmentEndEvent(this);
        }

        @Override
        public final Streamable.Format getStreamFormat() {
            return IRemoteFragmentEndEvent.StreamFormat.INSTANCE;
        }


        @Override
        public String toString() {
            return super.toString() +
                    ", httpStatusCode=" + httpStatusCode +
                    ", httpDescription=" + httpDescription +
                    ", adjustedEndTime=" + adjustedEndTime +
                    ", uriToken" + uriToken;
        }
    }
}
