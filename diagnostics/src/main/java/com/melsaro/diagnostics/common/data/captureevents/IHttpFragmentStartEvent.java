package com.melsaro.diagnostics.common.data.captureevents;

/**
 * IHttpFragmentStartEvent - Indicates the start of a fragment that represents an HTTP request.
 */
public interface IHttpFragmentStartEvent extends IFragmentStartEvent {

  /**
   * Adds no fields, so the stream layout is exactly the general fragment start layout.
   */
  public static class StreamFormat extends IFragmentStartEvent.StreamFormat {

    public static final StreamFormat INSTANCE = new StreamFormat();

    protected StreamFormat() {
      // disable default constructor (since class is used only as a singleton)
    }
  }

  static class StandardImpl extends IFragmentStartEvent.StandardImpl implements IHttpFragmentStartEvent {


    /**
     * Uses the same type code 4 as the base start event.
     */
    public final byte getEventType() {
      return 4;
    }

    @Override
    public final Streamable.Format getStreamFormat() {
      return IHttpFragmentStartEvent.StreamFormat.INSTANCE;
    }

    @Override
    public void visit(CaptureEventVisitor visitor) {
      visitor.visitHttpFragmentStartEvent(this);
    }
  }
}
