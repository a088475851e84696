/*
 * Method-end capture event that adds a return value, which may be null, and a CPU time to the
 * parent end event. StreamFormat reads the parent's fields, then the tagged return value through
 * IArgReturnData's format, then a long CPU time, and write emits them in the same order.
 * StandardImpl reports record type 100 and derives getWasCached from the parent's flags.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IDDMethodEndEvent extends IMethodEndEvent, IDDEvent
{
	IArgReturnData getReturnData();

	long getCpuTime();

	boolean getWasCached();

	void initIDDMethodEndEvent(IArgReturnData argReturnData, long cpuTime);

// implementation of standard stream format

	public static class StreamFormat extends IMethodEndEvent.StreamFormat
	{
		public static final StreamFormat INSTANCE = new StreamFormat();

		public void readInto(Streamable streamable, DataInput in, int remoteVersion)
						throws IOException
		{
			super.readInto(streamable, in, remoteVersion);

			IDDMethodEndEvent event = (IDDMethodEndEvent) streamable;
			CaptureEventStream stream = event.getCaptureEventStream();

			// The return value is read before the long because arguments are evaluated left to
			// right. A TYPE_NULL tag gives a null return value.
			event.initIDDMethodEndEvent(IArgReturnData.StreamFormat.INSTANCE.read(stream, in,
					remoteVersion), in.readLong());
		}

		public void write(Streamable streamable, DataOutput out) throws IOException
		{
			super.write(streamable, out);

			IDDMethodEndEvent event = (IDDMethodEndEvent) streamable;

			IArgReturnData.StreamFormat.INSTANCE.write(event.getReturnData(), out);
			out.writeLong(event.getCpuTime());
		}
	}

// implementation of standard

	public static class StandardImpl extends IMethodEndEvent.StandardImpl
					implements IDDMethodEndEvent
	{
		private IArgReturnData argReturnData;
		private long cpuTime;

		public final int getDDRecordType()
		{
			return 100;
		}

		public final Streamable.Format getStreamFormat()
		{
			return IDDMethodEndEvent.StreamFormat.INSTANCE;
		}

// methods implementing IDDMethodEndEvent

		public final void initIDDMethodEndEvent(IArgReturnData argReturnData, long cpuTime)
		{
			this.argReturnData = argReturnData;
			this.cpuTime = cpuTime;
		}

		/**
		 * True when the flags value has the mask 8 set. For example, flags 12 gives true and flags
		 * 4 gives false.
		 */
		public final boolean getWasCached()
		{
			// flag bit 8 marks a cached result
			return (getFlags() & 8) != 0;
		}

		public final long getCpuTime()
		{
			return cpuTime;
		}

		public final IArgReturnData getReturnData()
		{
			return argReturnData;
		}

		public void visit(CaptureEventVisitor visitor)
		{
			visitor.visitMethodEndEvent(this);
		}

		public String toString()
		{
			return super.toString() + ", argReturnData=" + argReturnData +
							", cpuTime=" + cpuTime;
		}
	}
}
