package com.melsaro.diagnostics.common.net.httpBlob;

import java.io.IOException;

/**
 * Exception to throw when there is data "conflict" on the configuration server.
 *
 */
public class HttpConflictException extends IOException {
	/**
	 * Extends IOException, so any handler catching IOException also receives this conflict.
	 */
	public HttpConflictException(String s) {
		super(s);
  	}	
}
