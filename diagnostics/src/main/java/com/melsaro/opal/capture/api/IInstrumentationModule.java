/*
 * Stores probe info, which is set together with a session id and startup time.
 */
package com.melsaro.opal.capture.api;

public interface IInstrumentationModule {
		
	public void setProbeInfo( String probeInfo, String uniqueSessionId, long startupTime);
		
	public String getProbeInfo();
}
