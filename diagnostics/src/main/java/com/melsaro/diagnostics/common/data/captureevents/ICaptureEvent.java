/*
 * Base contract for capture events: each one carries a location id, an event type byte and a
 * visitor hook. Its StreamFormat adds the location id as an int after whatever the parent
 * Streamable format handles. Subclass formats call it first, so the id comes before their own
 * fields on the wire. StandardImpl stores the id and returns a shared CaptureEventStream, which
 * subclass formats use to create nested objects during reads.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ICaptureEvent extends Streamable
{
	public int getLocationId();

	public byte getEventType();

	public void initICaptureEvent(int locationId);

	public CaptureEventStream getCaptureEventStream();

	public void visit(CaptureEventVisitor visitor);

// implementation of standard stream format

	public static class StreamFormat extends Streamable.Format
	{
		protected void readInto(Streamable streamable, DataInput in, int remoteVersion)
		                                throws IOException
		{
			super.readInto(streamable, in, remoteVersion);

			ICaptureEvent event = (ICaptureEvent) streamable;

			event.initICaptureEvent(in.readInt());
		}

		protected void write(Streamable streamable, DataOutput out) throws IOException
		{
			super.write(streamable, out);

			ICaptureEvent event = (ICaptureEvent) streamable;

			out.writeInt(event.getLocationId());
		}
	}

// implementation of standard

	public static abstract class StandardImpl implements ICaptureEvent
	{
		private int locationId;

		public final int getLocationId()
		{
			return locationId;
		}

		public final void initICaptureEvent(int locationId)
		{
			this.locationId = locationId;
		}

		/**
		 * Every standard event returns the same stream instance, so nested values read for any of
		 * them come from one factory.
		 */
		public final CaptureEventStream getCaptureEventStream()
		{
			return StandardImplCaptureEventStream.INSTANCE;
		}

		/**
		 * Labels the event with the simple name of its one directly declared interface, or with
		 * the full class name when there are none or several. For example,
		 * IDeallocationEvent.StandardImpl at location 5 prints [IDeallocationEvent]: locationId=5.
		 */
		public String toString()
		{
			Class[] ifs = getClass().getInterfaces();
			String ifname;

			if(ifs.length == 1) {
				ifname = ifs[0].getName();

				int i = ifname.lastIndexOf('.');

				if(i != -1) {
					ifname = ifname.substring(i + 1);
				}
			}
			else {
				ifname = getClass().getName();
			}

			return "[" + ifname + "]: " + "locationId=" + locationId + "";
		}
	}
}
