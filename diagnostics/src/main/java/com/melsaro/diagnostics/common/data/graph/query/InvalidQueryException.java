package com.melsaro.diagnostics.common.data.graph.query;

/**
 * An exception thrown when a query is formed with invalid parameters.
 * 
 */
public class InvalidQueryException extends Exception {
	/**
	 * Creates a new exception with a useful error message when thrown.
	 * 
	 * @param error
	 *            the error message
	 */
	public InvalidQueryException(String error) {
		// The message is kept as given; null is passed on unchanged.
		super(error);
	}
}
