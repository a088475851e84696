/*
 * Marker capture event for the start of a smoke test, carrying a test id token and a thread id
 * after the common event fields. Its StreamFormat handles the parent format's fields first and
 * then the two ints, token before thread id. readInto passes both to initIBeginSmokeTestEvent, and
 * StandardImpl stores them and reports event type 17.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *    marker event representing the beginning of a smoke test
 */

public interface IBeginSmokeTestEvent extends ICaptureEvent
{
	int getTestIdToken();

	int getThreadId();

	void initIBeginSmokeTestEvent(int testIdToken, int threadId);

// implementation of standard stream format

	public static class StreamFormat extends ICaptureEvent.StreamFormat
	{
		public static final StreamFormat INSTANCE = new StreamFormat();
		private StreamFormat()	{}

		protected void readInto(Streamable streamable, DataInput in, int remoteVersion)
						throws IOException
		{
			super.readInto(streamable, in, remoteVersion);

			IBeginSmokeTestEvent te = (IBeginSmokeTestEvent) streamable;

			// Java evaluates arguments left to right, so the first int read becomes the test id
			// token and the second the thread id, which matches the order write uses.
			te.initIBeginSmokeTestEvent(in.readInt(), in.readInt());
		}

		protected void write(Streamable streamable, DataOutput out) throws IOException
		{
			super.write(streamable, out);

			IBeginSmokeTestEvent event = (IBeginSmokeTestEvent) streamable;

			out.writeInt(event.getTestIdToken());
			out.writeInt(event.getThreadId());
		}
	}

// implementation of standard

	public static class StandardImpl extends ICaptureEvent.StandardImpl
					implements IBeginSmokeTestEvent
	{
		private int testIdToken;
		private int threadId;

		public byte getEventType()
		{
			return 17;
		}

		public void visit(CaptureEventVisitor visitor)
		{
			visitor.visitBeginSmokeTest(this);
		}

		public String toString()
		{
			return super.toString() + " testIdToken=" + testIdToken;
		}

// methods implementing Streamable

		public Format getStreamFormat() {
			return IBeginSmokeTestEvent.StreamFormat.INSTANCE;
		}

// methods implementing IBeginSmokeTestEvent

		public int getTestIdToken()
		{
			return testIdToken;
		}

		public int getThreadId()
		{
			return threadId;
		}

		public void initIBeginSmokeTestEvent(int testIdToken, int threadId)
		{
			this.testIdToken = testIdToken;
			this.threadId = threadId;
		}

	}
}
