package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.net.HttpURLConnection;

/**
 * Helper class for <code>HttpURLConnection</code>.
 *
 */
public class HttpURLConnectionAttributes 
{

	private final static String HTTP_CONNECT_TIMEOUT = "http.connectTimeout";
	private final static String HTTP_READ_TIMEOUT = "http.readTimeout";
	private final static String HTTP_SET_TIMEOUTS = "http.setTimeouts";
    private final static String USING_HTTP_CONNECTION_TIME_VALUES = "Using HTTP connection time values:";
	
	/**
	 * Read and write without synchronization; several threads may load the properties at the same
	 * time.
	 */
	private static boolean needToInitTimeouts = true;
	private static boolean setTimeouts = true;
	private static int readTimeout = 120000;
	private static int connectTimeout = 60000;

	private static boolean loggedHttpConnValues = false;
	
	private static void getCommonProperties() {
		PropertiesUtil commonProperties = ModuleLoader.getCommonProperties();
		// Leaves needToInitTimeouts set, so a later call tries again once the properties become
		// available.
		if(null == commonProperties) {
			//  common properties may not be loaded yet
			return;
		}
		
		if (needToInitTimeouts) {
			needToInitTimeouts = false;
			setTimeouts = commonProperties.getProperty(HTTP_SET_TIMEOUTS, true);
			if (setTimeouts) {
				// The cast to int assumes the configured duration fits in an int number of
				// milliseconds.
				readTimeout = (int)commonProperties.getTimeDurationProperty(HTTP_READ_TIMEOUT,
						readTimeout);
				connectTimeout = (int)commonProperties.getTimeDurationProperty(HTTP_CONNECT_TIMEOUT,
						connectTimeout);
			}
		}
	}
	
	public static int getReadTimeout() {
		if (needToInitTimeouts) {
			getCommonProperties();
		}
		
		return readTimeout;
	}
	
	/**
	 * Sets timeout values on the given HttpURLConnection
	 */
	public static void setTimeouts(HttpURLConnection connection) {

		// While needToInitTimeouts is still true this reflects the default, so the first check
		// cannot yet see a configured false.
		if (!setTimeouts) {
			return;
		}
		
		getCommonProperties();
	
		// Checked again because getCommonProperties() may have just set it to false from the
		// configuration.
		if (setTimeouts) {
			setReadTimeout(connection, readTimeout);
			setConnectTimeout(connection, connectTimeout);

			//
			// We log info message about link's timeout values used the first time
			//
			if (!loggedHttpConnValues) {
				// Set before logging so that only the first connection produces the message.
				loggedHttpConnValues = true;
				String msg = USING_HTTP_CONNECTION_TIME_VALUES + 
					" readTimeout:" + readTimeout + " ms."
					+ " connectTimeout:" + connectTimeout + " ms.";
				Loggers.COMMON.info(msg);
			}
		} else {
			// Reached only on the call that first loads http.setTimeouts=false; later calls return
			// at the check above.
			Loggers.COMMON.info("common.properties - " + HTTP_SET_TIMEOUTS + 
					"=false. Using system settings.");
		}
	}

	/**
	 * Sets how long the connection can delay before reading from the http connection.
	 */
	private static void setReadTimeout(HttpURLConnection connection, int timeout) {
		// negative values leave the connection's default in place
		if (timeout >= 0) {
			connection.setReadTimeout(timeout);
		}
	}
	
	/** 
	 * Sets how long the connection can delay before connecting to the target server.
	 */
	private static void setConnectTimeout(HttpURLConnection connection, int timeout) {
		// negative values leave the connection's default in place
		if (timeout >= 0) {
			connection.setConnectTimeout(timeout);
		}
	}
	
	/**
	 * Sets whether HTTP redirects (requests with response code 3xx) should be
	 * automatically followed by this HttpURLConnection instance.
	 * 
	 * @param b - true (default) follows redirects. false does not redirect.
	 */
	public void setInstanceFollowRedirects (HttpURLConnection connection, boolean b) 
	{
		connection.setInstanceFollowRedirects(b);
	}

	/**
	 *  Sets the cacheing value on the connection
	 */
	public void setUseCaches(HttpURLConnection connection, boolean usecaches) 
	{
		connection.setUseCaches(usecaches);
	}
}
