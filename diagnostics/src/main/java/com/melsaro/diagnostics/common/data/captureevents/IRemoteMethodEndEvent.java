/*
 * Gives remote method ends their own event type (23), stream-format singleton and visitor
 * callback, while the wire layout and stored fields are those inherited unchanged from the
 * method-end event.
 */
package com.melsaro.diagnostics.common.data.captureevents;

public interface IRemoteMethodEndEvent extends IMethodEndEvent {

    public static class StreamFormat extends IMethodEndEvent.StreamFormat {
        public static final StreamFormat INSTANCE = new StreamFormat();
    }

    public static class StandardImpl extends IMethodEndEvent.StandardImpl implements IRemoteMethodEndEvent {

        public final byte getEventType() {
            return 23;
        }

        public Streamable.Format getStreamFormat() {
            return IRemoteMethodEndEvent.StreamFormat.INSTANCE;
        }

        public void visit(CaptureEventVisitor visitor) {
            visitor.visitRemoteMethodEndEvent(this);
        }

    }

}
