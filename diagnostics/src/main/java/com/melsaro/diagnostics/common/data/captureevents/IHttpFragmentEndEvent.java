/*
 * Fragment-end event for an HTTP request, holding a status code, a description and a URI token.
 * Its StreamFormat writes only the URI token after the fragment event fields, while readInto
 * accepts several older layouts chosen by remoteVersion. StandardImpl stores the three values set
 * by initIFragmentEndEvent but exposes only the URI token through the interface; the status code
 * and description appear only in toString.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * IHttpFragmentEndEvent - Indicates the end of a fragment that represents an HTTP request.
 */
public interface IHttpFragmentEndEvent extends IFragmentEndEvent {

  public void initIFragmentEndEvent(int code,
                                    String description,
                                    int uriToken);

  public int getURIToken();

  public static class StreamFormat extends IFragmentEndEvent.StreamFormat {

    public static final StreamFormat INSTANCE = new StreamFormat();

    protected StreamFormat() {
      // disable default constructor (since class is used only as a singleton)
    }

    @Override
    protected void readInto(Streamable streamable,
                            DataInput in,
                            int remoteVersion) throws IOException {
      super.readInto(streamable, in, remoteVersion);
      IHttpFragmentEndEvent te = (IHttpFragmentEndEvent) streamable;
      // Layout by remoteVersion: 21 and up carry just the URI int, while 17 and 18 carry a status
      // int and a description string but no URI. Versions 19 and 20, and anything below 17, carry
      // nothing extra. A missing int becomes -1 and a missing string null, so version 19 gives
      // code -1, description null and uri -1.
      if (remoteVersion >= 21) {
        te.initIFragmentEndEvent(-1,
                                 null,
                                 in.readInt());
      }
      else if (remoteVersion >= 17 && remoteVersion < 19) {
        te.initIFragmentEndEvent(in.readInt(),
                                 Format.readAnyString(in),
                                 -1);
      }
      else {
        te.initIFragmentEndEvent(-1,
                                 null,
                                 -1);
      }
    }

    protected void write(Streamable streamable, DataOutput out) throws IOException {
      super.write(streamable, out);
      IHttpFragmentEndEvent event = (IHttpFragmentEndEvent) streamable;
      // Only the version 21 layout is produced: a single int after the superclass fields.
      out.writeInt(event.getURIToken());
    }
  }

  static class StandardImpl extends IFragmentEndEvent.StandardImpl implements IHttpFragmentEndEvent {

    private int httpStatusCode;
    private String httpDescription;
    private int uriToken;

    public final void initIFragmentEndEvent(int code,
                                            String description,
                                            int uriToken) {
      this.httpStatusCode = code;
      this.httpDescription = description;
      this.uriToken = uriToken;
    }

    public final int getURIToken() {
      return uriToken;
    }

    public final byte getEventType() {
      return 16;
    }

    @Override
    public void visit(CaptureEventVisitor visitor) {
      visitor.visitHttpFragmentEndEvent(this);
    }

    @Override
    public final Streamable.Format getStreamFormat() {
      return IHttpFragmentEndEvent.StreamFormat.INSTANCE;
    }

    @Override
    public String toString() {
      return super.toString() +
             ", httpStatusCode=" + httpStatusCode +
             ", httpDescription=" + httpDescription +
             ", uriToken=" + uriToken;
    }

  }
}
