/*
 * Checked exception that RumColor.decodeGuid throws when an encrypted GUID cannot be decoded.
 */
package com.melsaro.diagnostics.common.integration.rum;

public class RumColorDecodeException extends Exception {
	public RumColorDecodeException(final String msg) {
		super(msg);
	}
}
