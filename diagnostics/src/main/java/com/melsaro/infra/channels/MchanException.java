/*
 * Checked exception that Requestor throws when it is used from a thread other than the one that
 * created it.
 */
package com.melsaro.infra.channels;

public final class MchanException extends Exception {

	public MchanException() {
	}

	public MchanException(String message) {
		super(message);
	}
}
