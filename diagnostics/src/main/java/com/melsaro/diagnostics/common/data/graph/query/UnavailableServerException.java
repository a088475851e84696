/*
 * Checked exception that pairs a user-facing message with the name of the unavailable server.
 */
package com.melsaro.diagnostics.common.data.graph.query;

public class UnavailableServerException extends Exception {
	private final String serverName;

	public UnavailableServerException(String userMessage, String serverName) {
		super(userMessage);
		this.serverName = serverName;
	}

	/**
	 * Returns the name given at construction; it is stored unchecked, so it may be null.
	 */
	public String getServerName() {
		return serverName;
	}
}
