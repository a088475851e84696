package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * HttpReply is a base class for the serializable replies passed back through Point-To-Point communication.
 */

public abstract class HttpReply extends UniquedMessage {
	private static final long serialVersionUID = -743078965272850995L;

	final Map<String, List<String>> headers;
	final byte[] responseBody;
	final boolean moreResponsesFollow;

	/**
	 * Error form of a reply. Its Content-Type is always text/plain, its body is the message in
	 * UTF-8 (or zero-length when the message is null), and it is never followed by further
	 * replies.
	 */
	public HttpReply(long id, int responseCode, String errorMsg) {
		super(id, responseCode);
		headers = new HashMap<String, List<String>>();
		LinkedList<String> ll = new LinkedList<String>();
		ll.add("text/plain");
		headers.put("Content-Type", ll);
		responseBody = (null == errorMsg) ? new byte[0] : StringByteEncoder.getUtf8Bytes(errorMsg);
		moreResponsesFollow = false;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public boolean moreResponsesFollow() {
		return moreResponsesFollow;
	}

	public HttpReply(long id, int responseCode, byte[] responseBody, Map<String, List<String>> headers, boolean moreResponsesFollow) {
		super(id, responseCode);
		// The headers are copied into a new map, so later puts on the caller's map do not reach
		// this reply. The value lists are still shared. Null headers stay null, and getContentType
		// and getResponseHeaders then return null.
		this.headers = ((null != headers) ? new HashMap<String, List<String>>(headers) : null);
		this.responseBody = responseBody;
		this.moreResponsesFollow = moreResponsesFollow;
	}

	protected String getContentType() {
		if (headers == null) {
			return null;
		}
		List<String> ll = headers.get("Content-Type");
		if (ll == null || ll.isEmpty()) {
			return null;
		}
		return ll.get(0);
	}

	public String toString() {
		// The body is decoded only for text/plain (compared ignoring case), so other content types
		// are never turned into log text.
		if ((responseBody != null) && "text/plain".equalsIgnoreCase(getContentType())) {
			return "HttpReply{" + super.toString() + ": " + StringByteEncoder.getStringFromUtf8Bytes(responseBody) + "}";
		} else {
			return "HttpReply{" + super.toString() + "}";
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, List<String>> getResponseHeaders() {
		// Returns a read-only view of the map. The value lists inside it are not wrapped.
		return ((null == headers) ? null : Collections.unmodifiableMap(headers));
	}

	/**
	 * Get a message that can be passed via native means, either native
	 * serialization or JMS.
	 *
	 * @param bytes
	 *        The bytes that go into the response body.
	 * @param lastMessage
	 *        Indicates whether or not this should be the last message in the exchange.
	 *
	 * @return A serializable message that can be passed without any special
	 *         processing.
	 */
	abstract public Serializable getSerializableMessage(byte[] bytes, boolean lastMessage);
}
