/*
 * Base for proxy messages, pairing an id that links a request to its replies with an HTTP response
 * code, plus static helpers that classify codes.
 */
package com.melsaro.diagnostics.common.net.httpProxy;

import java.io.Serializable;

public abstract class UniquedMessage implements Serializable {
	private static final long serialVersionUID = -7141110056072942331L;
	final long uniqueId;
	final int responseCode;

	protected UniquedMessage(long id, int responseCode) {
		this.uniqueId = id;
		this.responseCode = responseCode;
	}

	/**
	 * Anything outside 200 to 399 counts as an error, so 199 and 400 are errors while 304 is not.
	 */
	public static boolean isErrorCode(int responseCode) {
		return responseCode < 200 || responseCode >= 400;
	}

	public static boolean isRedirectionCode(int responseCode) {
		return responseCode >= 300 && responseCode < 400;
	}

	public boolean isError() {
		return isErrorCode(responseCode);
	}

	public String toString() {
		return "UniquedMessage{" + "uniqueId=" + uniqueId + ", responseCode=" + responseCode + "}";
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
