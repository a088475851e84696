/*
 * Capture event that records a SQL string with an object id, a timestamp in microseconds, a
 * class-type byte, an int of flags and a thread name token. StandardImpl holds these fields, sets
 * them all in one call to initICachedSQLContext, and reports event type 21 and record type 903.
 * StreamFormat writes the common event fields and then the six values in a fixed order, and
 * readInto reads them back in that same order.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Event carrying the context of a cached SQL statement.
 */

public interface ICachedSQLContext extends ICaptureEvent, IDDEvent
{
	public static final byte PREPARED_TYPE = 1;
	public static final byte CALLABLE_TYPE = 2;

	String getSQL();

	int getObjectId();

	long getTimeInMicroseconds();

	byte getClassType();

	int getFlags();

	int getThreadNameToken();

	void initICachedSQLContext(final String sql, final int objectId,
	                         final long timeInMicros,
	                         final byte classType, final int flags,
	                         final int threadNameToken);

	public static class StandardImpl extends ICaptureEvent.StandardImpl
			implements ICachedSQLContext {
		private String sql;
		private int objectId;
		private long timestamp;
		private byte classType;
		private int flags;
		private int threadNameToken;

		public final int getDDRecordType() {
			return 903;
		}
		public final String getSQL() {
			return sql;
		}
		public final int getObjectId() {
			return objectId;
		}
		public final byte getClassType() {
			return classType;
		}
		public final long getTimeInMicroseconds() { return timestamp; }
		public final int getFlags() {
			return flags;
		}
		public final int getThreadNameToken() {
			return threadNameToken;
		}

		/**
		 * Sets every field at once. The parameter order is the order of the values on the wire,
		 * which lets readInto pass its reads straight in.
		 */
		public final void initICachedSQLContext(final String sql, final int objectId,
		                                      final long timeInMicros,
		                                      final byte classType,
		                                      final int flags,
		                                      final int threadNameToken) {
			this.sql = sql;
			this.timestamp = timeInMicros;
			this.objectId = objectId;
			this.classType = classType;
			this.flags = flags;
			this.threadNameToken = threadNameToken;
		}
		public final byte getEventType() {
			return 21;
		}
		public void visit(CaptureEventVisitor visitor) {
			visitor.visitCachedSQLContext(this);
		}
		public final Streamable.Format getStreamFormat() {
			return ICachedSQLContext.StreamFormat.INSTANCE;
		}
		public String toString() {
			return super.toString() +
					", sql=" + sql +
					", objectId=" + objectId +
					", timestamp=" + timestamp +
					", classType=" + classType +
					", flags=" + flags +
					", threadNameToken=" + threadNameToken;
		}
	}

	public static class StreamFormat extends ICaptureEvent.StreamFormat
	{
		public static final StreamFormat INSTANCE = new StreamFormat();
		private StreamFormat() {}
		protected void readInto(Streamable streamable, DataInput in, int remoteVersion)
						throws IOException {
			super.readInto(streamable, in, remoteVersion);
			final ICachedSQLContext te = (ICachedSQLContext) streamable;
			// Arguments are evaluated left to right, so this call reads the SQL string, object id,
			// long timestamp, class byte, flags and thread token in exactly the order write emits
			// them. Reordering either side would break the stream.
			te.initICachedSQLContext(readAnyString(in), in.readInt(), in.readLong(), in.readByte(),
			                       in.readInt(), in.readInt());
		}
		protected void write(Streamable streamable, DataOutput out) throws IOException {
			super.write(streamable, out);
			final ICachedSQLContext te = (ICachedSQLContext) streamable;
			// The SQL uses the any-string helpers, while the other events here use the
			// short-string ones. read and write must use the same pair.
			writeAnyString(out, te.getSQL());
			out.writeInt(te.getObjectId());
			out.writeLong(te.getTimeInMicroseconds());
			out.writeByte(te.getClassType());
			out.writeInt(te.getFlags());
			out.writeInt(te.getThreadNameToken());
		}
	}
}
