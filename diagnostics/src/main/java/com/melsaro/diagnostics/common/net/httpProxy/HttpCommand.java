/*
 * Describes a proxied HTTP request (query, method, body and header fields) as a serializable
 * message. A normal request draws a process-wide increasing id and carries code 200, while the
 * error form carries id 0 and its error text as UTF-8 bytes in the body.
 */
package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HttpCommand extends UniquedMessage {
	private static final long serialVersionUID = 3721682396863674093L;
	/**
	 * Shared by all instances and bumped only under the class lock; it starts at 1, so normal ids
	 * never equal the error form's 0, and being static it is not serialized.
	 */
	static long nextUniqueId = 1;

	final String query;
	final String requestMethod; // HTTP request method
	final byte[] requestBody;
	final Map<String, String> fields;
	final byte version = 2; // for future compatibility, we record the version
	// number

	HttpCommand(int responseCode, String errorMsg) {
		// Only codes below 200 or from 400 up pass isErrorCode, so 404 is accepted while 302
		// throws.
		super(0, responseCode);
		if (!isErrorCode(responseCode)) {
			throw new IllegalArgumentException("" + responseCode + " is not an error response code");
		}
		if ((null == errorMsg) || (0 == errorMsg.length())) {
			throw new IllegalArgumentException("Empty error messages aren't allowed");
		}
		query = null;
		requestMethod = null;
		requestBody = StringByteEncoder.getUtf8Bytes(errorMsg);
		fields = new HashMap<String, String>();
	}

	public HttpCommand(String query, String requestMethod, byte[] requestBody, Map<String, String> fields) {
		super(createUniqueId(), 200);
		this.query = query;
		this.requestBody = requestBody;
		this.requestMethod = requestMethod;
		// The map is stored as given, not copied; getFields only wraps it read-only.
		this.fields = fields;
	}

	private static long createUniqueId() {
		// The class lock keeps two threads from reading the same counter value before it is
		// incremented.
		synchronized (HttpCommand.class) {
			return nextUniqueId++;
		}
	}

	public String toString() {
		return "HttpCommand{" + "method='" + requestMethod + "'" + ", query='" + query + "'" + "}";
	}

	public String getQuery() {
		return query;
	}

	public byte[] getRequestBody() {
		return requestBody;
	}

	public boolean supportsChunking() {
		return true;
	}

	public Map<String, String> getFields() {
		return Collections.unmodifiableMap(fields);
	}

	public String getRequestMethod() {
		return requestMethod;
	}
}
