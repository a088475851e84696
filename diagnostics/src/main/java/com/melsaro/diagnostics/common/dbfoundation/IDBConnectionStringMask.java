package com.melsaro.diagnostics.common.dbfoundation;

/**
 * Hides the user names and passwords in database connection strings, so the strings can be shown
 * and logged.
 */
public interface IDBConnectionStringMask {

	/**
	 * Returns the connection string with its credentials masked, or null when the string is in no
	 * known format.
	 */
	String validateAndMask(String connectionString);
}
