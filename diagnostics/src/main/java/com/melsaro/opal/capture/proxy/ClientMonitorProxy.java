package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

import java.util.Map;

/**
 * The Client Monitor Proxy is used for callbacks
 * into the java side of the client monitor to
 * record measurements and route log messages.
 */
public class ClientMonitorProxy extends AnyProxy {

	/**
	 * This stays null if the lookup in the static block fails; every method below then throws
	 * NullPointerException.
	 */
	private static IClientMonitor agent;

	static {
		try {
			// The implementation is looked up once, when the class is initialised; a failure is
			// logged and not retried.
			agent = (IClientMonitor) getModuleObject("capture", "clientMonitor");
		} catch (Throwable t) {
			JavaProbe.getLog("capture.proxy").severe("Error acquiring proxy implementation", t);
		}
	}

	/**
	 * Add a measurement pair into the ongoing set of
	 * measurements
	 *
	 * @param timeStamp the timestamp for this pair
	 * @param clientSide the client side data corresponding
	 * @param serverSide the server side data corresponding
	 */
	public static void addMeasurement(long timeStamp, Map clientSide, Map serverSide) {
		agent.addMeasurement(timeStamp, clientSide, serverSide);
	}

	/**
	 * Route a log message through the client monitor agent.
	 * <p>
	 * NOTE: the proxy class is prepending a string to
	 * the message so that lines logged by the client
	 * monitor code can be told apart.
	 *
	 * @param logLevel the level of the message
	 * @param message the relevant message info
	 */
	public static void probeLog(int logLevel, String message) {
		// The simple class name is prefixed to every message, so these lines can be told apart
		// from other client monitor output.
		agent.probeLog(logLevel, ClientMonitorProxy.class.getSimpleName() + ": " + message);
	}

	/**
	 * Route a log message through the client monitor agent.
	 * <p>
	 * NOTE: the proxy class is prepending a string to
	 * the message so that lines logged by the client
	 * monitor code can be told apart.
	 *
	 * @param logLevel the level of the message
	 * @param message the relevant message info
	 * @param throwable the throwable associated with the message
	 */
	public static void probeLog(int logLevel, String message, Throwable throwable) {
		agent.probeLog(logLevel, ClientMonitorProxy.class.getSimpleName() + ": " + message, throwable);
	}

	/**
	 *
	 * @param logLevel The string version of the log level
	 * @param message The log message
	 * @param cause The throwable cause if it exists
	 */
	public static void errorLog(String logLevel, String message, Throwable cause) {
		// The "[log message]: " prefix is applied the same way in all three errorLog overloads.
		agent.errorLog(logLevel, "[log message]: " + message, cause);
	}

  /**
   * Logs a message at the given level
   * @param logLevel The level to set the message to
   * @param message The string of the message to log
   */
  public static void errorLog(int logLevel, String message) {
		agent.errorLog(logLevel, "[log message]: " + message);
  }

  /**
   * Logs a message with its cause at the given level
   * @param logLevel The level to set the message to
   * @param message The string of the message to log
   * @param cause Any throwable exception that needs to be logged with it
   */
  public static void errorLog(int logLevel, String message, Throwable cause) {
		agent.errorLog(logLevel, "[log message]: " + message, cause);
  }

	/**
	 * Only static members exist, so instantiation is blocked.
	 */
	private ClientMonitorProxy() {
		// prevent instantiation
	}

}
