/*
 * Event carrying two long heap figures, used and total, after the fields the ILWMDEvent codec
 * handles. StreamFormat writes heapUsed and then heapTotal, and readInto reads them in that order
 * into initIJVMHeapEvent. StandardImpl stores them and reports event type 18. Here readInto and
 * write are public, unlike the protected ones in the other codecs in these files.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IJVMHeapEvent
    extends ILWMDEvent {

  public long getHeapUsed();

  public long getHeapTotal();

  public void initIJVMHeapEvent(long heapUsed,
                                long heapTotal);


  static class StreamFormat extends ILWMDEvent.StreamFormat {

    public static final StreamFormat INSTANCE = new StreamFormat();

    private StreamFormat() {
      // disable constructor
    }

    @Override
    public void readInto(Streamable streamable,
                         DataInput in, int remoteVersion)
        throws IOException {
      super.readInto(streamable, in, remoteVersion);
      IJVMHeapEvent event = (IJVMHeapEvent) streamable;
      // The first long read becomes heapUsed and the second heapTotal, because arguments are
      // evaluated left to right and write emits them in that order. No version check applies, so
      // both values are always present.
      event.initIJVMHeapEvent(in.readLong(),
                              in.readLong());
    }

    @Override
    public void write(Streamable streamable,
                      DataOutput out)
        throws IOException {
      super.write(streamable, out);
      IJVMHeapEvent event = (IJVMHeapEvent) streamable;
      out.writeLong(event.getHeapUsed());
      out.writeLong(event.getHeapTotal());
    }
  }


  static class StandardImpl
      extends ILWMDEvent.StandardImpl
      implements IJVMHeapEvent {

    private long heapUsed;
    private long heapTotal;


    public final byte getEventType() {
      return 18;
    }

    public final Format getStreamFormat() {
      return IJVMHeapEvent.StreamFormat.INSTANCE;
    }

    public final void initIJVMHeapEvent(long heapUsed,
                                        long heapTotal) {
      this.heapUsed = heapUsed;
      this.heapTotal = heapTotal;
    }

    public final long getHeapUsed() {
      return heapUsed;
    }

    public final long getHeapTotal() {
      return heapTotal;
    }

    @Override
    public void visit(CaptureEventVisitor visitor) {
      visitor.visitJVMHeapEvent(this);
    }

    public java.lang.String toString() {
      return super.toString() +
             ", heapUsed=" + heapUsed +
             ", heapTotal=" + heapTotal;
    }

  }
}
