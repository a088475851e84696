/*
 * Abstract layer for fragment-end events that adds no fields, codec steps or behaviour to the
 * fragment event base.
 */
package com.melsaro.diagnostics.common.data.captureevents;

public interface IFragmentEndEvent extends IFragmentEvent {

  abstract class StreamFormat extends IFragmentEvent.StreamFormat {
    protected StreamFormat() {
    }
  }

  abstract class StandardImpl extends IFragmentEvent.StandardImpl implements IFragmentEndEvent {

  }
}
