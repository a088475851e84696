/*
 * Extends the method-start event with a target-info token and a correlation byte array. The
 * StreamFormat appends both after the inherited method-start fields. StandardImpl stores them,
 * reports event type 22 and dispatches to the visitor's remote-method-start callback.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IRemoteMethodStartEvent extends IMethodStartEvent {
    int getTargetInfoToken();

    byte[] getCorrelationToken();

    void initIRemoteMethodStartEvent(int targetInfoToken, byte[] correlationToken);

    String CALLER_AGGREGATION_CLASS = "Remote-Class";
    String CALLER_AGGREGATION_METHOD = "Remote Method()";
    String CALLER_AGGREGATION_LAYER_NAME = "CrossVM";

    public static class StreamFormat extends IMethodStartEvent.StreamFormat {
        public static final StreamFormat INSTANCE = new StreamFormat();

        public void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
            super.readInto(streamable, in, remoteVersion);
            IRemoteMethodStartEvent event = (IRemoteMethodStartEvent) streamable;
            // Senders before version 17 wrote no target-info token, so it becomes -1 and the
            // correlation array directly follows the inherited fields; from 17 on, the int comes
            // before the array, matching write.
            event.initIRemoteMethodStartEvent(remoteVersion >= 17 ? in.readInt() : -1, readArray(in));
        }

        public void write(Streamable streamable, DataOutput out) throws IOException {
            super.write(streamable, out);
            IRemoteMethodStartEvent event = (IRemoteMethodStartEvent) streamable;
            // Always written, so the output has the layout that readInto expects from version 17
            // onward.
            out.writeInt(event.getTargetInfoToken());
            writeArray(out, event.getCorrelationToken());
        }

    }

    public static class StandardImpl extends IMethodStartEvent.StandardImpl implements IRemoteMethodStartEvent {

        private byte[] correlationToken;

        int targetInfoToken;

        /**
         * Keeps the passed array reference itself rather than a copy.
         */
        public final void initIRemoteMethodStartEvent(int targetInfoToken, byte[] correlationToken) {
            this.correlationToken = correlationToken;
            this.targetInfoToken = targetInfoToken;
        }

        public int getTargetInfoToken() {
            return targetInfoToken;
        }

        public final byte[] getCorrelationToken() {
            return correlationToken;
        }

        public byte getEventType() {
            return 22;
        }

        public Streamable.Format getStreamFormat() {
            return IRemoteMethodStartEvent.StreamFormat.INSTANCE;
        }

        public void visit(CaptureEventVisitor visitor) {
            visitor.visitRemoteMethodStartEvent(this);
        }

        @Override
        public String toString() {
            // Prints the correlation bytes as hex through StringHelper.
            return super.toString() +
                    ", targetInfoToken=" + targetInfoToken +
                    ", correlationToken=" + StringHelper.toHexString(correlationToken);

        }

    }

}
