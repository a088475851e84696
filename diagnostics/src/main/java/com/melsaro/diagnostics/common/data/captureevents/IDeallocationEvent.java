/*
 * Capture event recording that an object was deallocated, with a microsecond timestamp, the
 * object's id and its class name. StandardImpl stores them through initIDeallocationEvent and
 * reports event type 6 and record type 110. StreamFormat writes the common event fields, then the
 * long timestamp, the int id and the short-string class name, and readInto reads them back in that
 * order.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Event recording the deallocation of an object.
 */

public interface IDeallocationEvent extends ICaptureEvent, IDDEvent
{
	int getObjectId();

	String getObjectClassName();

	long getTimeInMicroseconds();

	void initIDeallocationEvent(final long timeInMicros,
	                            final int objectId,
	                            final String objectClassName);

	public static class StandardImpl extends ICaptureEvent.StandardImpl
			implements IDeallocationEvent {
		private int objectId;
		private String objectClassName;
		private long timestamp;

		public final int getDDRecordType() {
			return 110;
		}

		public final int getObjectId() {
			return objectId;
		}
		public final String getObjectClassName() {
			return objectClassName;
		}
		public final long getTimeInMicroseconds() { return timestamp; }

		public final void initIDeallocationEvent(final long timeInMicros,
		                                         final int objectId,
		                                         final String objectClassName) {
			this.timestamp = timeInMicros;
			this.objectId = objectId;
			this.objectClassName = objectClassName;
		}
		public final byte getEventType() {
			return 6;
		}
		public void visit(CaptureEventVisitor visitor) {
			visitor.visitDeallocationEvent(this);
		}
		public final Streamable.Format getStreamFormat() {
			return IDeallocationEvent.StreamFormat.INSTANCE;
		}
		public String toString() {
			return super.toString() +
					", objectId=" + objectId +
					", timestamp=" + timestamp +
					", objectClassName=" + objectClassName;
		}
	}

	public static class StreamFormat extends ICaptureEvent.StreamFormat
	{
		public static final StreamFormat INSTANCE = new StreamFormat();
		private StreamFormat() {}
		protected void readInto(Streamable streamable, DataInput in, int remoteVersion)
						throws IOException {
			super.readInto(streamable, in, remoteVersion);
			final IDeallocationEvent te = (IDeallocationEvent) streamable;
			// The init parameters are ordered timestamp, id, name, exactly as on the wire, so the
			// reads can be passed straight in. Left-to-right evaluation keeps them in sequence.
			te.initIDeallocationEvent(in.readLong(), in.readInt(), readShortString(in));
		}
		protected void write(Streamable streamable, DataOutput out) throws IOException {
			super.write(streamable, out);
			final IDeallocationEvent te = (IDeallocationEvent) streamable;
			out.writeLong(te.getTimeInMicroseconds());
			out.writeInt(te.getObjectId());
			// The class name uses the short-string helper, so readInto must read it with
			// readShortString.
			writeShortString(out, te.getObjectClassName());
		}
	}
}
