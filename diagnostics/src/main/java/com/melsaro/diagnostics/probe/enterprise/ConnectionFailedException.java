/*
 * Checked exception that carries only a message and adds no fields or behavior.
 */
package com.melsaro.diagnostics.probe.enterprise;

public class ConnectionFailedException extends Exception {
	public ConnectionFailedException(String msg) {
		super(msg);
	}
}
