/*
 * Models a SOAP fault seen within a transaction: an int code token, a description, a details
 * string and a payload, on top of threaded-event data. StreamFormat.write emits the transaction
 * instance id, the code and three strings, while readInto decodes them according to remoteVersion.
 * StandardImpl holds the result, and its fields are filled only through
 * initIFragmentExceptionEvent, which the reader calls at most once per decoded event.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IFragmentSOAPFaultEvent extends IThreadedEvent, ITransactionEvent {

  public void initIFragmentExceptionEvent(long transactionInstanceId,
                                          int code,
                                          String description,
                                          String details,
                                          String payload);

  public int getCodeToken();

  public String getDescription();

  public String getDetails();
  
  public String getPayload();

  static class StreamFormat extends IThreadedEvent.StreamFormat {

    public static final StreamFormat INSTANCE = new StreamFormat();

    protected StreamFormat() {
      // disable default constructor (since class is used only as a singleton)
    }

    @Override
    protected void readInto(Streamable streamable,
                            DataInput in,
                            int remoteVersion) throws IOException {
      super.readInto(streamable, in, remoteVersion);
      // For remoteVersion below 17, nothing beyond the superclass fields is read and init is not
      // called, so the fields keep their defaults of 0 and null. For example, version 16 yields
      // transactionInstanceId 0, codeToken 0 and null strings.
      if (remoteVersion >= 17) {
        IFragmentSOAPFaultEvent te = (IFragmentSOAPFaultEvent) streamable;
        te.initIFragmentExceptionEvent(in.readLong(),
                                       in.readInt(),
                                       Format.readAnyString(in),
                                       Format.readAnyString(in),
                                       (remoteVersion >= 19) ?
                                       Format.readAnyString(in) :
                                       null);
      }
    }

    protected void write(Streamable streamable, DataOutput out) throws IOException {
      super.write(streamable, out);
      IFragmentSOAPFaultEvent event = (IFragmentSOAPFaultEvent) streamable;
      out.writeLong(event.getTransactionInstanceId());
      out.writeInt(event.getCodeToken());
      Format.writeAnyString(out, event.getDescription());
      Format.writeAnyString(out, event.getDetails());
      // write has no version check and emits the payload every time, which matches the layout
      // readInto expects from version 19 on.
      Format.writeAnyString(out, event.getPayload());
    }
  }

  static class StandardImpl extends IThreadedEvent.StandardImpl implements IFragmentSOAPFaultEvent {

    private long transactionInstanceId;
    private int codeToken;
    private String description;
    private String details;
    private String payload;


    public final void initIFragmentExceptionEvent(long transactionInstanceId,
                                                  int codeToken,
                                                  String description,
                                                  String details,
                                                  String msgPayload) {
      this.codeToken = codeToken;
      this.description = description;
      this.details = details;
      this.payload = msgPayload;
      this.transactionInstanceId = transactionInstanceId;
    }

    public final long getTransactionInstanceId() {
      return transactionInstanceId;
    }

    public final int getCodeToken() {
      return codeToken;
    }

    public final String getDescription() {
      return description;
    }

    public final String getDetails() {
      return details;
    }

    public final String getPayload() {
      return payload;
    }

    public final byte getEventType() {
      return 27;
    }

    @Override
    public void visit(CaptureEventVisitor visitor) {
      visitor.visitFragmentSOAPFaultEvent(this);
    }

    @Override
    public final Format getStreamFormat() {
      return IFragmentSOAPFaultEvent.StreamFormat.INSTANCE;
    }

    @Override
    public String toString() {
      // The text includes the transaction id, code token, description and details, but not the
      // payload.
      return super.toString() +
             ", transactionId=" + transactionInstanceId +
             ", codeToken=" + codeToken +
             ", description=" + description +
             ", details=" + details;
    }

  }

}
