/*
 * Method-start capture event carrying a thread name token, the callee's object data, a method
 * mask, a CPU time and the argument values. StreamFormat follows the parent start-event fields
 * with these five items in that order. It uses IObjectData's format for the callee and
 * IArgReturnData's list framing for the arguments, and readInto passes them all in one init call.
 * StandardImpl exposes the values both as public fields and through getters, and reports event
 * type 1 and record type -1.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IDDMethodStartEvent extends IMethodStartEvent, IDDEvent
{
	int getThreadNameToken();

	IObjectData getCalleeData();

	int getMethodMask();

	long getCpuTime();

	IArgReturnData[] getArguments();

	void initIDDMethodStartEvent(int threadNameToken,
					IObjectData calleeData, int methodMask,
					long cpuTime, IArgReturnData[] arguments);

// implementation of standard stream format

	public static class StreamFormat extends IMethodStartEvent.StreamFormat
	{
		public static final StreamFormat INSTANCE = new StreamFormat();

		private StreamFormat() {}

		public void readInto(Streamable streamable, DataInput in, int remoteVersion)
		                                throws IOException
		{
			super.readInto(streamable, in, remoteVersion);

			IDDMethodStartEvent event = (IDDMethodStartEvent) streamable;
			CaptureEventStream stream = event.getCaptureEventStream();

			// Left-to-right argument evaluation keeps the reads in the order write uses: the int
			// token, the callee object, the int mask, the long CPU time, then the counted argument
			// list. Nested objects come from the event's CaptureEventStream.
			event.initIDDMethodStartEvent(in.readInt(), IObjectData.StreamFormat.INSTANCE.read(stream, in,
					remoteVersion), in.readInt(), in.readLong(),
					IArgReturnData.StreamFormat.INSTANCE.
					readList(stream, in, remoteVersion));
		}

		public void write(Streamable streamable, DataOutput out) throws IOException
		{
			super.write(streamable, out);

			IDDMethodStartEvent event = (IDDMethodStartEvent) streamable;
			// writeList writes the array's length first, so this array must not be null.
			IArgReturnData[] args = event.getArguments();

			out.writeInt(event.getThreadNameToken());
			IObjectData.StreamFormat.INSTANCE.write(event.getCalleeData(), out);
			out.writeInt(event.getMethodMask());
			out.writeLong(event.getCpuTime());
			IArgReturnData.StreamFormat.INSTANCE.writeList(args, out);
		}
	}

// implementation of standard

	public static class StandardImpl extends IMethodStartEvent.StandardImpl
					implements IDDMethodStartEvent
	{
		/**
		 * These fields are public and mutable, so callers can set them without
		 * initIDDMethodStartEvent. write reads them through the getters.
		 */
		public int threadNameToken;
		public IObjectData calleeData;
		public int methodMask;
		public long cpuTime;
		public IArgReturnData[] arguments;

		public final int getDDRecordType()
		{
			return -1;
		}

		public final byte getEventType()
		{
			return 1;
		}

		public final Streamable.Format getStreamFormat()
		{
			return IDDMethodStartEvent.StreamFormat.INSTANCE;
		}

// methods implementing IDDMethodStartEvent

		public final int getThreadNameToken()
		{
			return threadNameToken;
		}

		public final IObjectData getCalleeData()
		{
			return calleeData;
		}

		public final int getMethodMask()
		{
			return methodMask;
		}

		public final long getCpuTime()
		{
			return cpuTime;
		}

		public final IArgReturnData[] getArguments()
		{
			return arguments;
		}

		public final void initIDDMethodStartEvent(int threadNameToken,
						IObjectData calleeData, int methodMask,
						long cpuTime, IArgReturnData[] arguments)
		{
			this.threadNameToken = threadNameToken;
			this.calleeData = calleeData;
			this.methodMask = methodMask;
			this.cpuTime = cpuTime;
			this.arguments = arguments;
		}

		public void visit(CaptureEventVisitor visitor)
		{
			visitor.visitMethodStartEvent(this);
		}

		public String toString()
		{
			return super.toString() +
							", threadNameToken = " + threadNameToken + ", calleeData = " +
							calleeData +
							", methodMask = " + methodMask + ", cpuTime = " + cpuTime +
							", arguments = " + arguments;
		}
	}
}
