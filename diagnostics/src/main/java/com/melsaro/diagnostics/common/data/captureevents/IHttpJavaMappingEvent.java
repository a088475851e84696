/*
 * Threaded capture event that also reports a DD record type and carries one string, the HTTP id.
 * Its singleton StreamFormat writes that string with writeShortString after the threaded-event
 * fields, then reads it back with readShortString from the same place and passes it to
 * initIHttpJavaMappingEvent. StandardImpl keeps the id and fixes the record type at 107 and the
 * event type at 12.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IHttpJavaMappingEvent extends IThreadedEvent, IDDEvent {

  public String getHttpId();

  /**
   * The string passed here is what getHttpId later returns.
   */
  void initIHttpJavaMappingEvent(String npId);

  class StreamFormat extends IThreadedEvent.StreamFormat {

    public static final StreamFormat INSTANCE = new StreamFormat();

    /**
     * Private, so INSTANCE is the only instance and no class outside this one can subclass it.
     */
    private StreamFormat() {
      // disable constructor
    }

    @Override
    protected void readInto(Streamable streamable, DataInput in, int remoteVersion)
        throws IOException {
      super.readInto(streamable, in, remoteVersion);
      IHttpJavaMappingEvent te = (IHttpJavaMappingEvent) streamable;
      te.initIHttpJavaMappingEvent(readShortString(in));
    }

    @Override
    protected void write(Streamable streamable, DataOutput out)
        throws IOException {
      super.write(streamable, out);
      IHttpJavaMappingEvent te = (IHttpJavaMappingEvent) streamable;
      writeShortString(out, te.getHttpId());
    }
  }

  class StandardImpl extends IThreadedEvent.StandardImpl implements IHttpJavaMappingEvent {

    private String httpId;

    public final int getDDRecordType() {
      return 107;
    }

    public final String getHttpId() {
      return httpId;
    }

    public final void initIHttpJavaMappingEvent(String httpId) {
      this.httpId = httpId;
    }

    public final byte getEventType() {
      return 12;
    }

    public final Streamable.Format getStreamFormat() {
      return IHttpJavaMappingEvent.StreamFormat.INSTANCE;
    }

    public void visit(CaptureEventVisitor visitor) {
      visitor.visitHttpJavaMappingEvent(this);
    }

    public java.lang.String toString() {
      return super.toString() +
             " ::: IHttpJavaMappingEvent{" +
             "httpId='" + httpId + "'";
    }
  }
}
