package com.melsaro.diagnostics.common.util;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Methods that can only be used in JVMs 1.5 and above.
 *
 */
public class Http15URLConnectionAttributes 
{

	/**
	 *  Sets the streaming mode.
	 */
	public static void setChunkedStreamingMode (HttpURLConnection connection,
			int chunklen) 
	{
		// Must be called before the connection is connected.
		connection.setChunkedStreamingMode(chunklen);
	}

	public static Map<String, List<String>> getHeaderFields(HttpURLConnection connection) {
		return connection.getHeaderFields();
	}
			
}
