package com.melsaro.diagnostics.common.net.httpBlob;

import java.io.IOException;

/**
 * Exception to throw when a request "forbidden" on the configuration server.
 *
 */
public class HttpForbiddenException extends IOException {
	/**
	 * Catch this before IOException to handle a forbidden request on its own.
	 */
	public HttpForbiddenException(String s) {
		super(s);
  	}	
}
