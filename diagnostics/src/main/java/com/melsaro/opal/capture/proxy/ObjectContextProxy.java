package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

/** Proxy class that delegates to the capture module's object context.
 */
public class ObjectContextProxy extends AnyProxy
{
    /** The NOT_CAPTURED String used to signify to reusable transaction
     * objects that the particular field is not captured. Must be non-null.  */
    public final static String NOT_CAPTURED = "Not Captured";

    /** The SQL_NULL String used for SQL probing. It signifies that the
     * objects should be set to SQL NULL.  */
    public final static String SQL_NULL = "SQL-NULL";

    /**
     * Null until acquisition succeeds; every delegating method checks for null, so calls are
     * silently skipped while no implementation is available.
     */
    private static IObjectContext agent;

    /** Indicates that a new implementation is available. When set,
     * the implementation is acquired again on the next call.  */
    public static boolean contextAgentChanged = false;

    static {
	// Runs once at class load; later reloads happen only when contextAgentChanged is set.
	acquireImplementation();
    }

    /**
     * Synchronized so that two threads seeing contextAgentChanged together do not acquire the
     * implementation at the same time.
     */
    private static synchronized void acquireImplementation() {
        try {
	    agent = (IObjectContext)getModuleObject("capture", "objectContext");
	    // The flag is cleared only on success, so a failed acquisition is retried on the next
	    // call, and agent keeps its previous value.
	    contextAgentChanged = false;
        } catch (Throwable t) {
            JavaProbe.getLog("capture.proxy").severe(
		    "Error acquiring proxy implementation", t);
        }
    }

    /** This method tells the dispatcher what the underlying connection's
     * URL is. This lets us map a JDBC connection to a server which
     * in turn lets us map a JDBC connection to a possible DBMetaInfo
     * object.
     */
    public static void updateConnectionMapping(Object ob, String connectionURL) {
	// Every method below starts with the same reload-then-null-check prologue; a new delegating
	// method should keep both steps.
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.updateConnectionMapping(ob, connectionURL);
    }

    // Updates the server name from a JDBC call, and asks that it be made
    // the current context
    public static void updatePrepareContext(Location location,
					    Object ob, String sql) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.updatePrepareContext(location, ob, sql);
    }

    // This method clears all parameter information for the given JDBC
    // PreparedStatement.
    public static void clearSQLParameters(Location loc, Object ob) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.clearSQLParameters(loc, ob);
    }

    // This method updates the string parameter value for the given JDBC
    // PreparedStatement.
    public static void updateSQLParameter(Location loc, Object ob,
					  int parameterIndex, Object value) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.updateSQLParameter(loc, ob, parameterIndex, value);
    }

    // This method filters out temporary JMS names
    public static String renameJMSName(String name) {
	if (contextAgentChanged) acquireImplementation();
	// Without an implementation the name is returned unchanged rather than null.
	if (agent == null) return name;
	return agent.renameJMSName(name);
    }

    // The following methods allow diagnostic logging through the
    // object context.
    public static void logDebug(String s) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logDebug(s);
    }
    public static void logInfo(String s) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logInfo(s);
    }
    public static void logWarning(String s) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logWarning(s);
    }
    public static void logSevere(String s) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logSevere(s);
    }
    /**
     * Log messages - these will only go thru to the underlying logger if they have not been seen before.
     * We use this to restrict particularly voluminous failure messages.
     */
    public static void logDebugOncePerKey(String key, String message) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logDebugOncePerKey(key, message);
    }
    public static void logInfoOncePerKey(String key, String message) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logInfoOncePerKey(key, message);
    }
    public static void logWarningOncePerKey(String key, String message) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logWarningOncePerKey(key, message);
    }
    public static void logSevereOncePerKey(String key, String message) {
	if (contextAgentChanged) acquireImplementation();
	if (agent == null) return;
	agent.logSevereOncePerKey(key, message);
    }
}
