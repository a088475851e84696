package com.melsaro.diagnostics.common.net.registrar;

/**
 * Indicates that a registration failure has occurred.
 *
 */
public class RegistrarException extends Exception {
	
	/**
	 * @param reason Reason for exception
	 */
	public RegistrarException(String reason) {
		// The reason becomes the text that getMessage() returns.
		super(reason);
	}
	
}
