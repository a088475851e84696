package com.melsaro.opal.capture.proxy;

import java.util.Map;

public interface IClientMonitor {
	/**
	 * The timestamp is paired with client-side and server-side measurement maps.
	 */
	void addMeasurement(long timeStamp, Map clientSideMeasurement, Map serverSideMeasurement);
	void probeLog(int logLevel, String message);
	void probeLog(int logLevel, String message, Throwable throwable);
	void errorLog(String logLevel, String message, Throwable cause);
  void errorLog(int logLevel, String message);
  void errorLog(int logLevel, String message, Throwable cause);

}
