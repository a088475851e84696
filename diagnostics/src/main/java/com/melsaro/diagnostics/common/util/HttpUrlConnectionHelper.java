/*
 * Opens HTTP connections. For plain http URLs it first tries a JDK-internal protocol handler
 * loaded by reflection, and falls back to URL.openConnection when that attempt yields null. Any
 * failure of that attempt clears the shared static flag, so later calls skip it. The class also
 * collects network-related system properties and logs connection exceptions together with them.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Properties;

public class HttpUrlConnectionHelper {

	/**
	 * Set in the static initializer and cleared for the rest of the process by
	 * getSunHttpUrlConnection after any failure.
	 */
	private static  boolean	useSunHttpHandler;

	public static final boolean DEBUG_HTTP_TIMEOUTS = Boolean.getBoolean("DEBUG_HTTP_TIMEOUTS");
	
	static {

		try {
			// The workaround is on unless the system property DisableHttpHandlerWorkaround is
			// "true"; any Throwable while reading it leaves the workaround off.
			useSunHttpHandler =  (! Boolean.getBoolean("DisableHttpHandlerWorkaround"));
		} catch (Throwable t) {
			useSunHttpHandler = false;
		}
	}
	
	public static HttpURLConnection getURLConnection(URL pathUrl, Proxy proxy, Logger logger) throws IOException {
		//  for plain http, try the sun http handler first
		HttpURLConnection connection = null;
		// The protocol check ignores case, so https and other schemes go straight to the default
		// handler.
		if ("http".equalsIgnoreCase(pathUrl.getProtocol()) && useSunHttpHandler) {
			connection = getSunHttpUrlConnection(pathUrl, proxy, logger);
		}

		//  fall back to the default handler
		if (connection == null) {
			connection = (HttpURLConnection) pathUrl.openConnection(proxy);
		}
		return connection;
	}

	private static HttpURLConnection getSunHttpUrlConnection( URL pathUrl, Proxy proxy, Logger logger ) {

		HttpURLConnection urlConnection = null;
		try {
				// The URL is rebuilt from protocol, host, port and file (path plus query) so the
				// reflected handler serves it; any fragment is dropped.
				URLStreamHandler urStreamHandler = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getConstructor().newInstance();
				URL url = new URL(pathUrl.getProtocol(), pathUrl.getHost(), pathUrl.getPort(),
								pathUrl.getFile(), urStreamHandler);

				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} catch (Throwable t) {
				// on any failure, disable the workaround for later connections
				String msg = "Got error while opening http connection with workaround. "
							+ " Exception is: " + t + "  Disabling the workaround. "
							+ " To prevent the workaround being tried at all, set this SystemProperty "
							+ " DisableHttpHandlerWorkaround=true";
				logger.warning(msg);
				useSunHttpHandler = false;
			}
		return urlConnection;
	}

	public static String getNetworkProps() {
		Properties props = System.getProperties();

		// log network values
		StringBuilder msg = new StringBuilder("Network property values at the time of error :: ");
		Enumeration propEnum = props.keys();

		boolean hasNetworkProps = false;
		while(propEnum.hasMoreElements()) {
			String propertyKey = (String) propEnum.nextElement();
			if(propertyKey.startsWith("sun.net") ||
					propertyKey.startsWith("java.net.") ||
					propertyKey.startsWith("http.") ||
					propertyKey.startsWith("networkaddress.") )
			{
				msg.append(propertyKey + "=" 
						+ props.getProperty(propertyKey) + ", ");				
				hasNetworkProps = true;
			}			
		} // end while loop
		
		// Returns an empty string, not the bare prefix, when no key matched.
		if (! hasNetworkProps) return "";

		return msg.toString();
	}
	
	public static void logException( Exception e) {
		String msg = getNetworkProps();		
		if (DEBUG_HTTP_TIMEOUTS) { 
			// log with the exception stack
			LoggerManager.warning(msg, e);
		} else { 
				 // Without DEBUG_HTTP_TIMEOUTS only the exception message is kept, throttled over
				 // 5 * 60 * 1000 = 300000 ms.
				 msg = msg  + " - " + e.getMessage(); // append exception message

			// 5 min period to prevent multiple occurrences of this message
			InfrequentLogger.getInfrequentLogger(Loggers.COMMON, msg, 5 * 60 * 1000, 
					false).warning(msg);
		}
			
	}
}
