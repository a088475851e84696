/*
 * Capture event that records a name/value attribute together with a transaction instance id, a
 * thread id, a depth and a start event number. StreamFormat writes the base event fields, then the
 * long id, three ints and two strings. readInto takes them back in that order and passes them to
 * initIInvocationAttributeEvent. StandardImpl stores the six values for the getters and the
 * visitor, and neither codec method checks remoteVersion.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IInvocationAttributeEvent extends ICaptureEvent, ITransactionEvent {

  public void initIInvocationAttributeEvent(long txnInstanceId,
                                            int threadId,
                                            int depth,
                                            int startEvent,
                                            String name,
                                            String value);

  public int getThreadId();

  public int getDepth();

  /**
   * Returns the startEvent value given to initIInvocationAttributeEvent, which is the third int
   * after the transaction id in the stream.
   */
  public int getStartEventInstance();

  public String getAttributeName();

  public String getAttributeValue();

  class StreamFormat extends ICaptureEvent.StreamFormat {

    public static final StreamFormat INSTANCE = new StreamFormat();

    protected StreamFormat() {
      // disable default constructor (since class is used only as a singleton)
    }

    @Override
    protected void readInto(Streamable streamable,
                            DataInput in,
                            int remoteVersion) throws IOException {
      super.readInto(streamable, in, remoteVersion);
      IInvocationAttributeEvent te = (IInvocationAttributeEvent) streamable;
      // Arguments evaluate left to right, so the three ints arrive as thread id, depth and start
      // event, the same order write uses. Swapping any two on either side would silently exchange
      // their values, since all three are plain ints.
      te.initIInvocationAttributeEvent(in.readLong(),
                                       in.readInt(),
                                       in.readInt(),
                                       in.readInt(),
                                       Format.readAnyString(in),
                                       Format.readAnyString(in));
    }

    protected void write(Streamable streamable, DataOutput out) throws IOException {
      super.write(streamable, out);
      IInvocationAttributeEvent event = (IInvocationAttributeEvent) streamable;
      out.writeLong(event.getTransactionInstanceId());
      out.writeInt(event.getThreadId());
      out.writeInt(event.getDepth());
      out.writeInt(event.getStartEventInstance());
      Format.writeAnyString(out, event.getAttributeName());
      Format.writeAnyString(out, event.getAttributeValue());
    }
  }

  static class StandardImpl extends ICaptureEvent.StandardImpl implements IInvocationAttributeEvent {

    private long txnInstanceId;
    private int threadId;
    private int depth;
    private int startEvent;
    private String name;
    private String value;

    /**
     * Plain assignment with no checks, so a null name or value is kept and later passed to
     * Format.writeAnyString unchanged.
     */
    public final void initIInvocationAttributeEvent(
        long txnInstanceId,
        int threadId,
        int depth,
        int startEvent,
        String name,
        String value) {
      this.txnInstanceId = txnInstanceId;
      this.threadId = threadId;
      this.depth = depth;
      this.startEvent = startEvent;
      this.name = name;
      this.value = value;
    }

    public final long getTransactionInstanceId() {
      return txnInstanceId;
    }

    public final int getThreadId() {
      return threadId;
    }

    public final int getDepth() {
      return depth;
    }

    public final int getStartEventInstance() {
      return startEvent;
    }

    public final String getAttributeName() {
      return name;
    }

    public final String getAttributeValue() {
      return value;
    }

    public final byte getEventType() {
      return 30;
    }

    @Override
    public void visit(CaptureEventVisitor visitor) {
      visitor.visitInvocationAttributeEvent(this);
    }

    @Override
    public final Format getStreamFormat() {
      return IInvocationAttributeEvent.StreamFormat.INSTANCE;
    }

    @Override
    public String toString() {
      // Shows depth, start event and the attribute pair after the superclass text, but leaves out
      // the transaction instance id and thread id.
      return super.toString() +
             ", depth=" + depth +
             ", startEvent=" + startEvent +
             ", name=" + name +
             ", value=" + value;
    }

  }
}
