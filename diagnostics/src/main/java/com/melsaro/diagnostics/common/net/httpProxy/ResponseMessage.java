/*
 * A concrete HttpReply for native serialization that turns a header-only reply into chunks of the
 * response stream.
 */
package com.melsaro.diagnostics.common.net.httpProxy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * ResponseMessage provides the means for native serialization.
 */
public class ResponseMessage extends HttpReply {
	private static final long serialVersionUID = 5174152430723478846L;

	public ResponseMessage(long id, int responseCode, String errorMsg) {
		super(id, responseCode, errorMsg);
	}

	public ResponseMessage(long id, int responseCode, byte[] responseBody, Map<String, List<String>> headers, boolean moreResponsesFollow) {
		super(id, responseCode, responseBody, headers, moreResponsesFollow);
	}

	/**
	 * Valid only on a reply built with a null body; each call returns a new message with the same
	 * id, code and headers, the given bytes, and more-follow set unless lastMessage is true.
	 */
	public Serializable getSerializableMessage(byte[] bytes, boolean lastMessage) {
		if (this.responseBody != null) {
			throw new IllegalStateException();
		}
		return new ResponseMessage(uniqueId, responseCode, bytes, headers, !lastMessage);
	}
}
