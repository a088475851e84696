package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Response code and headers of a proxied HTTP result, together with the command that produced it.
 */

public class HttpResultHeader {
	/**
	 * The original command request.
	 */
	private final HttpCommand command;
	/**
	 * The HTTP response code.
	 */
	private int responseCode;

	/**
	 * Headers to be served back with the page.
	 */
	private Map<String, List<String>> headers;

	/**
	 * Make a new update record.
	 *
	 * @param responseCode HTTP response code.
	 * @param rw The original command request.
	 */
	public HttpResultHeader(int responseCode, HttpCommand rw) {
		this(responseCode, new HashMap(), rw);
	}

	public HttpResultHeader(int responseCode, Map<String, List<String>> headers, HttpCommand rw) {
		this.responseCode = responseCode;
		this.headers = headers;
		command = rw;
	}

	public long getUniqueId() {
		return command.getUniqueId();
	}

	public byte[] loadEntireResponseContent(InputStream replyStream) throws IOException {
		final int DEFAULT_SIZE = 4 * 1024;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_SIZE);
		StreamCopier.copy(replyStream, baos, DEFAULT_SIZE);
		return baos.toByteArray();
	}

	public Object deserializeResponseContent(InputStream is) throws IOException {
		if (isError()) {
			throw new IOException("Error result " + this + " from " + command);
		}
		if ((getResponseCode() >= 300) && (getResponseCode() < 400)) {
			throw new IOException("Redirect result " + this + " from " + command);
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(is);
			ois.setObjectInputFilter(SerializedDataTransporter.PRODUCT_CLASSES_AND_THROWABLES);
			return ois.readObject();
		} catch (Exception e) {
			throw new IOException("Error deserializing result " + this + " from " + command + ": " + e);
		}
	}

	/**
	 * Returns the HTTP result code.
	 *
	 * @return the result code for this server page.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	public boolean isError() {
		return UniquedMessage.isErrorCode(responseCode);
	}

	/**
	 * Gets headers associated with this retrieval.
	 *
	 * @return A map of the headers obtained for the response. This is a list of
	 *         values per string, and can be serialized this way. Normally each
	 *         list will likely contain a single value.
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return headers;
	}

	public HttpCommand getCommand() {
		return command;
	}

	public String toString() {
		return "{HttpResultHeader HTTP-" + responseCode + "}";
	}
}
