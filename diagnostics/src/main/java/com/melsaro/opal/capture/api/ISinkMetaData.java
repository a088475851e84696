package com.melsaro.opal.capture.api;

/**
 * Serves as means of passing information about how an Incident Sink should be constructed.
 */
public interface ISinkMetaData {
	
}
