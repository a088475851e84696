/*
 * Defines the capture event that starts a remote fragment, and its version-dependent binary
 * encoding. write always emits the threaded-event header, the correlation byte array, an int URI
 * token and two any-strings for the remote consumer id and the diag argument. readInto consumes
 * only the fields the sender's version carried and supplies -1 or null for the rest. StandardImpl
 * stores the values, reports event type 24 and dispatches to the visitor's remote-fragment-start
 * callback.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IRemoteFragmentStartEvent extends IThreadedEvent {

    byte[] getCorrelationData();

    int getUriToken();

    /**
     * The symbol token of the name of the service the fragment ran in, or -1 when the event does
     * not carry one (the binary stream format has no such field).
     */
    int getServiceNameToken();

    String getRemoteConsumerId();

    String getDiagArg();

    void initIRemoteFragmentStartEvent(byte[] correlationData, int uriToken, int serviceNameToken, String remoteConsumerId, String diagArg);

    public static class StreamFormat extends IThreadedEvent.StreamFormat {
        public static final StreamFormat INSTANCE = new StreamFormat();

        /**
         * The constructor is protected rather than private, so subclasses of this format can be
         * instantiated, while INSTANCE serves this event type.
         */
        protected StreamFormat() {
        }

        protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
            super.readInto(streamable, in, remoteVersion);
            IRemoteFragmentStartEvent event = (IRemoteFragmentStartEvent) streamable;
            // The correlation array is present in every version; the URI token is read from 13,
            // the consumer id from 16 and the diag argument from 20. A version 16 stream, for
            // instance, yields array, token, -1, consumer id, null. The service-name token is -1
            // on every path.
            if (remoteVersion >= 20) {
                event.initIRemoteFragmentStartEvent(readArray(in), in.readInt(), -1, Format.readAnyString(in), Format.readAnyString(in));
            } else if (remoteVersion >= 16) {
                event.initIRemoteFragmentStartEvent(readArray(in), in.readInt(), -1, Format.readAnyString(in), null);
            } else if (remoteVersion >= 13) {
                event.initIRemoteFragmentStartEvent(readArray(in), in.readInt(), -1, null, null);
            } else {
                event.initIRemoteFragmentStartEvent(readArray(in), -1, -1, null, null);
            }
        }

        protected void write(Streamable streamable, DataOutput out) throws IOException {
            super.write(streamable, out);
            IRemoteFragmentStartEvent event = (IRemoteFragmentStartEvent) streamable;
            // Fields go out in the order that the version-20 branch of readInto reads them; the
            // service-name token is not written.
            writeArray(out, event.getCorrelationData());
            out.writeInt(event.getUriToken());
            Format.writeAnyString(out, event.getRemoteConsumerId());
            Format.writeAnyString(out, event.getDiagArg());
        }

    }

    public static class StandardImpl extends IThreadedEvent.StandardImpl implements IRemoteFragmentStartEvent {

        private byte[] correlationData;

        private int uriToken;

        private int serviceNameToken;

        private String remoteConsumerId;

        private String diagArg;

        @Override
        public final byte[] getCorrelationData() {
            return correlationData;
        }

        @Override
        public final int getUriToken() {
            return uriToken;
        }

        @Override
        public final int getServiceNameToken() {
            return serviceNameToken;
        }

        @Override
        public final String getRemoteConsumerId() {
            return remoteConsumerId;
        }

        @Override
        public final String getDiagArg() {
            return diagArg;
        }

        /**
         * Keeps the passed array reference itself, so later changes to that array show through
         * getCorrelationData.
         */
        public final void initIRemoteFragmentStartEvent(byte[] correlationData, int uriToken, int serviceNameToken, String remoteConsumerId,
                                                        String diagArg) {
            this.correlationData = correlationData;
            this.uriToken = uriToken;
            this.serviceNameToken = serviceNameToken;
            this.remoteConsumerId = remoteConsumerId;
            this.diagArg = diagArg;
        }

        @Override
        public final byte getEventType() {
            return 24;
        }

        @Override
        public final Streamable.Format getStreamFormat() {
            return IRemoteFragmentStartEvent.StreamFormat.INSTANCE;
        }

        public void visit(CaptureEventVisitor visitor) {
            visitor.visitRemoteFragmentStartEvent(this);
        }

        @Override
        public String toString() {
            // Prints the correlation bytes as hex under the label correlationToken; the
            // service-name token is left out.
            return super.toString() +
                    ", correlationToken=" + StringHelper.toHexString(correlationData) +
                    ", uriToken=" + uriToken +
                    ", remoteConsumerId=" + remoteConsumerId +
                    ", diagArg=" + diagArg;
        }

    }

}
