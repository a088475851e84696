/*
 * Defines a capture event that carries one name/value attribute for a transaction instance and a
 * thread, along with its binary codec and default holder. StreamFormat.write first lets the
 * superclass write its fields, then appends a long transaction instance id, an int thread id and
 * the two strings. readInto consumes them in that same order and hands them to
 * initIFragmentAttributeEvent. StandardImpl only stores what that call gives it, so a decoded
 * event is complete only after readInto has called init.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IFragmentAttributeEvent extends ICaptureEvent, ITransactionEvent {

  public void initIFragmentAttributeEvent(long txnInstanceId, int threadId, String name, String value);

  public int getThreadId();

  public String getAttributeName();

  public String getAttributeValue();

  class StreamFormat extends ICaptureEvent.StreamFormat {

    /**
     * Single shared codec returned by StandardImpl.getStreamFormat; the class declares no fields
     * of its own.
     */
    public static final StreamFormat INSTANCE = new StreamFormat();

    protected StreamFormat() {
      // disable default constructor (since class is used only as a singleton)
    }

    @Override
    protected void readInto(Streamable streamable,
                            DataInput in,
                            int remoteVersion) throws IOException {
      super.readInto(streamable, in, remoteVersion);
      IFragmentAttributeEvent te = (IFragmentAttributeEvent) streamable;
      // Java evaluates arguments left to right, so the long, the int and the two strings are taken
      // from the stream in exactly the order write emits them. Reordering either side would
      // misalign every later field.
      te.initIFragmentAttributeEvent(in.readLong(),
                                     in.readInt(),
                                     Format.readAnyString(in),
                                     Format.readAnyString(in));
    }

    protected void write(Streamable streamable, DataOutput out) throws IOException {
      super.write(streamable, out);
      IFragmentAttributeEvent event = (IFragmentAttributeEvent) streamable;
      out.writeLong(event.getTransactionInstanceId());
      out.writeInt(event.getThreadId());
      Format.writeAnyString(out, event.getAttributeName());
      Format.writeAnyString(out, event.getAttributeValue());
    }
  }

  static class StandardImpl extends ICaptureEvent.StandardImpl implements IFragmentAttributeEvent {

    private long txnInstanceId;
    private int threadId;
    private String name;
    private String value;

    public final void initIFragmentAttributeEvent(
        long txnInstanceId,
        int threadId,
        String name,
        String value) {
      this.txnInstanceId = txnInstanceId;
      this.threadId = threadId;
      this.name = name;
      this.value = value;
    }

    @Override
    public final long getTransactionInstanceId() {
      return txnInstanceId;
    }

    public final int getThreadId() {
      return threadId;
    }

    public final String getAttributeName() {
      return name;
    }

    public final String getAttributeValue() {
      return value;
    }

    public final byte getEventType() {
      return 28;
    }

    @Override
    public void visit(CaptureEventVisitor visitor) {
      visitor.visitFragmentAttributeEvent(this);
    }

    @Override
    public final Streamable.Format getStreamFormat() {
      return IFragmentAttributeEvent.StreamFormat.INSTANCE;
    }

    @Override
    public String toString() {
      // Omits the transaction instance id and thread id, showing only the superclass text plus the
      // attribute pair.
      return super.toString() +
             ", name=" +
             name +
             ", value=" +
             value;
    }

  }
}
