package com.melsaro.diagnostics.common.net.httpBlob;

import java.io.IOException;

/**
 * Exception to throw when a request is "unauthorized" on the configuration server.
 *
 */
public class HttpUnauthorizedException extends IOException {
	/**
	 * As an IOException subclass, its catch clause must precede any IOException catch.
	 */
	public HttpUnauthorizedException(String s) {
		super(s);
  	}	
}
