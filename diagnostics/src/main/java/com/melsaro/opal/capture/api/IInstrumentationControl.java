package com.melsaro.opal.capture.api;

/**
 * Marker interface for instrumentation control.
 */
public interface IInstrumentationControl {
}
