package com.melsaro.opal.capture.proxy;

/**
 * Enumerator for disposition for the method capture
 * subsystem.
 */
public interface ICaptureDisposition {
	/** The invocation was not an outbound call. */
	int NOT_OUTBOUND			= 1;
}

/* end ICaptureDisposition */
