/*
 * Declares operations that record SQL prepare context, statement parameter updates and clears, and
 * connection-to-database mappings, and that rename JMS names. It also declares logging at debug,
 * info, warning and severe levels, and each level has a variant that takes a key.
 */
package com.melsaro.opal.capture.proxy;

public interface IObjectContext {

    public void updatePrepareContext(Location location, Object connection, String statement);
    
    public void clearSQLParameters(Location location, Object statement);
    
    public void updateSQLParameter(Location location, Object statement, int parameterNum, Object value);
    
    public void updateConnectionMapping(Object connection, String databaseName);
    
    public String renameJMSName(String originalName);
    
    public void logDebug(String message);    
	public void logInfo(String message);
	public void logWarning(String message);
	public void logSevere(String message);

    public void logDebugOncePerKey(String key, String message);
    public void logInfoOncePerKey(String key, String message);
    public void logWarningOncePerKey(String key, String message);
    public void logSevereOncePerKey(String key, String message);
}
