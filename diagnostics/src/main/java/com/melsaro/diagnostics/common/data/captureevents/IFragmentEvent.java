/*
 * Base for fragment events that join a threaded event to a transaction instance. Its abstract
 * StreamFormat extends the threaded codec by one long, the transaction instance id, which is
 * written after and read after the superclass fields. StandardImpl keeps that id, and it can be
 * set only through initIFragmentEvent.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IFragmentEvent extends IThreadedEvent, ITransactionEvent {

  public void initIFragmentEvent(long txnInstanceId);

  public long getTransactionInstanceId();


  abstract class StreamFormat extends IThreadedEvent.StreamFormat {

    protected void readInto(Streamable streamable,
                            DataInput in,
                            int remoteVersion) throws IOException {
      super.readInto(streamable, in, remoteVersion);
      IFragmentEvent te = (IFragmentEvent) streamable;
      // Runs after super.readInto so that the long is read from the same position where write
      // placed it.
      te.initIFragmentEvent(in.readLong());
    }

    protected void write(Streamable streamable, DataOutput out) throws IOException {
      super.write(streamable, out);
      IFragmentEvent te = (IFragmentEvent) streamable;
      out.writeLong(te.getTransactionInstanceId());
    }
  }

  abstract class StandardImpl
      extends IThreadedEvent.StandardImpl
      implements IFragmentEvent {

    private long txnInstanceId;

    public final void initIFragmentEvent(long txnInstanceId) {
      this.txnInstanceId = txnInstanceId;
    }

    @Override
    public final long getTransactionInstanceId() {
      return txnInstanceId;
    }

    @Override
    public String toString() {
      return super.toString() + ", txnInstanceId=" + txnInstanceId;
    }
  }
}
