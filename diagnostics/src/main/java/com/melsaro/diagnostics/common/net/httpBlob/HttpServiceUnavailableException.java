package com.melsaro.diagnostics.common.net.httpBlob;

import java.io.IOException;

/**
 * Exception to throw when the configuration server is not available.
 *
 */
public class HttpServiceUnavailableException extends IOException {
	/**
	 * Checked IOException subtype, so generic IOException handlers will also catch it.
	 */
	public HttpServiceUnavailableException(String s) {
		super(s);
  	}	
}
