/*
 * Defines the fragment-start event: int symbol tokens for the transaction name and id, host,
 * session, location, URI and service, plus a transaction type, an execution id and two optional
 * strings. The abstract StreamFormat adds these after the fragment event's transaction instance
 * id. Concrete fragment kinds subclass both it and StandardImpl to supply the singleton codec, the
 * visitor hook and the event type. initIFragmentStartEvent is the only setter for all twelve
 * values, and readInto calls it once after decoding. The service name token is not part of the
 * stream, so events decoded by this readInto report -1.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * IFragmentStartEvent identifies the start of a 'fragment'.
 * <p/>
 * There are different subclasses of this for different kinds of fragments.
 */
public interface IFragmentStartEvent extends IFragmentEvent {

  public int getTxnNameToken();

  public int getTxnIdToken();

  /**
   * Stored from the transactionInstance argument of initIFragmentStartEvent and written third in
   * the stream.
   */
  public int getTxnExecUniqueId();

  public int getTransactionType();

  public int getHostNameToken();

  public int getSessionNameToken();

  public int getLocationNameToken();

  public int getLocationIdToken();

  public int getURIToken();

  /**
   * The symbol token of the name of the service the fragment ran in, or -1 when the event does not
   * carry one (the binary stream format has no such field).
   */
  public int getServiceNameToken();

  public String getRemoteConsumerId();

  public String getDiagArg();

  /**
   * Arguments are stored by position: transactionInstance becomes txnExecUniqueId, and
   * transactionType comes eighth. This matches the stream order, where the type follows
   * locationIdToken rather than sitting where its getter appears in this interface.
   */
  public void initIFragmentStartEvent(int txnNameToken,
                                      int txnIdToken,
                                      int transactionInstance,
                                      int hostNameToken,
                                      int sessionNameToken,
                                      int locationNameToken,
                                      int locationIdToken,
                                      int transactionType,
                                      int uriToken,
                                      int serviceNameToken,
                                      String remoteConsumerId,
                                      String diagArg);

  abstract class StreamFormat extends IFragmentEvent.StreamFormat {

    @Override
    protected void readInto(Streamable streamable,
                            DataInput in,
                            int remoteVersion) throws IOException {
      // The superclass part, ending with the long transaction instance id, is read first so that
      // the nine ints line up with what write emits after super.write.
      super.readInto(streamable, in, remoteVersion);
      IFragmentStartEvent te = (IFragmentStartEvent) streamable;
      // The nine ints map in argument order: name, id, exec unique id, host, session, location
      // name, location id, transaction type and URI. Any change to this list or to the writeInt
      // sequence in write has to be mirrored in the other.
      te.initIFragmentStartEvent(in.readInt(),
                                 in.readInt(),
                                 in.readInt(),
                                 in.readInt(),
                                 in.readInt(),
                                 in.readInt(),
                                 in.readInt(),
                                 in.readInt(),
                                 in.readInt(),
                                 -1,
                                 (remoteVersion < 16) ?
                                 null :
                                 Format.readAnyString(in),
                                 (remoteVersion < 20) ?
                                 null :
                                 Format.readAnyString(in));
    }

    /**
     * Writes the newest layout with both strings whatever the reader's version, and leaves out
     * serviceNameToken.
     */
    protected void write(Streamable streamable, DataOutput out) throws IOException {
      super.write(streamable, out);
      IFragmentStartEvent event = (IFragmentStartEvent) streamable;
      String remoteConsumerId = event.getRemoteConsumerId();
      String diagArg = event.getDiagArg();
      out.writeInt(event.getTxnNameToken());
      out.writeInt(event.getTxnIdToken());
      out.writeInt(event.getTxnExecUniqueId());
      out.writeInt(event.getHostNameToken());
      out.writeInt(event.getSessionNameToken());
      out.writeInt(event.getLocationNameToken());
      out.writeInt(event.getLocationIdToken());
      out.writeInt(event.getTransactionType());
      out.writeInt(event.getURIToken());
      Format.writeAnyString(out, remoteConsumerId);
      Format.writeAnyString(out, diagArg);
    }
  }

  abstract class StandardImpl extends IFragmentEvent.StandardImpl implements IFragmentStartEvent {

    private int txnNameToken;
    private int txnIdToken;
    private int txnExecUniqueId;
    private int transactionType;
    private int hostNameToken;
    private int sessionNameToken;
    private int locationNameToken;
    private int locationIdToken;
    private int uriToken;
    /**
     * Holds -1 for events built by StreamFormat.readInto, since the stream carries no service name
     * token.
     */
    private int serviceNameToken;
    private String remoteConsumerId;
    private String diagArg;

    @Override
    public final int getTxnNameToken() {
      return txnNameToken;
    }

    @Override
    public final int getTxnIdToken() {
      return txnIdToken;
    }

    @Override
    public final int getTxnExecUniqueId() {
      return txnExecUniqueId;
    }

    @Override
    public final int getTransactionType() {
      return transactionType;
    }

    @Override
    public final int getHostNameToken() {
      return hostNameToken;
    }

    @Override
    public final int getSessionNameToken() {
      return sessionNameToken;
    }

    @Override
    public final int getLocationNameToken() {
      return locationNameToken;
    }

    @Override
    public final int getLocationIdToken() {
      return locationIdToken;
    }

    @Override
    public final int getURIToken() {
      return uriToken;
    }

    @Override
    public final int getServiceNameToken() {
      return serviceNameToken;
    }

    @Override
    public final String getRemoteConsumerId() {
      return remoteConsumerId;
    }

    @Override
    public final String getDiagArg() {
      return diagArg;
    }

    public final void initIFragmentStartEvent(int txnNameToken,
                                              int txnIdToken,
                                              int transactionInstance,
                                              int hostNameToken,
                                              int sessionNameToken,
                                              int locationNameToken,
                                              int locationIdToken,
                                              int transactionType,
                                              int uriToken,
                                              int serviceNameToken,
                                              String remoteConsumerId,
                                              String diagArg) {
      this.txnNameToken = txnNameToken;
      this.txnIdToken = txnIdToken;
      this.txnExecUniqueId = transactionInstance;
      this.hostNameToken = hostNameToken;
      this.sessionNameToken = sessionNameToken;
      this.locationNameToken = locationNameToken;
      this.locationIdToken = locationIdToken;
      this.transactionType = transactionType;
      this.uriToken = uriToken;
      this.serviceNameToken = serviceNameToken;
      this.remoteConsumerId = remoteConsumerId;
      this.diagArg = diagArg;
    }

    /**
     * Lists every stored value after the superclass text, which ends with txnInstanceId.
     */
    @Override
    public String toString() {
      return super.toString() +
             ", txnNameToken=" + txnNameToken +
             ", txnIdToken=" + txnIdToken +
             ", txnExecUniqueId=" + txnExecUniqueId +
             ", hostNameToken=" + hostNameToken +
             ", sessionNameToken=" + sessionNameToken +
             ", locationNameToken=" + locationNameToken +
             ", locationIdToken=" + locationIdToken +
             ", transactionType=" + transactionType +
             ", uriToken=" + uriToken +
             ", serviceNameToken=" + serviceNameToken +
             ", remoteConsumerId=" + remoteConsumerId +
             ", diagArg=" + diagArg;
    }

    @Override
    public byte getEventType() {
      return 4;
    }
  }
}
