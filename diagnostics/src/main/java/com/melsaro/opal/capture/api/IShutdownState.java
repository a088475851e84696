package com.melsaro.opal.capture.api;

/**
 * Interface intended to be passed around to objects that might have a need to know
 * when the probe is in the process of exiting
 *
 */
public interface IShutdownState {
	/**
	 * True once the probe has started to exit, so callers can skip work during shutdown.
	 */
	boolean isProbeExiting();
}
