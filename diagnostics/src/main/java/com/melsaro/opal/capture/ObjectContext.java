package com.melsaro.opal.capture;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.inst.CaptureLocation;
import com.melsaro.opal.capture.proxy.IObjectContext;
import com.melsaro.opal.capture.proxy.Location;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The {@code objectContext} object of the capture module, which the woven JDBC prepare methods
 * call through {@code ObjectContextProxy}. It keeps the SQL each statement was prepared with, and
 * the times of the SQL the woven JDBC execute methods ran, for the profiler's SQL top N.
 */
public class ObjectContext implements IObjectContext {

    /** The SQL each statement was prepared with. */
    private final Map<Object, String> preparedSQL = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    /** Calls, time (microseconds) and exceptions of each SQL executed since the last reset. */
    private final AggregateTopN topNSQL = new AggregateTopN();
    /** Call depth of the JDBC execute call that this thread times by its SQL, or -1. */
    private final ThreadLocal<int[]> timedDepth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[] {-1};
        }
    };
    private final Set<String> loggedKeys = Collections.synchronizedSet(new HashSet<String>());

    public void updatePrepareContext(Location location, Object statement, String sql) {
        if (statement != null && sql != null) {
            preparedSQL.put(statement, sql);
        }
    }

    /**
     * The SQL top N counts statements by their text, so parameter values are not kept.
     */
    public void clearSQLParameters(Location location, Object statement) {
    }

    public void updateSQLParameter(Location location, Object statement, int parameterNum, Object value) {
    }

    /**
     * The SQL top N is not split by database, so connections are not mapped.
     */
    public void updateConnectionMapping(Object connection, String databaseName) {
    }

    /**
     * The probe captures no JMS destinations, so names are kept.
     */
    public String renameJMSName(String originalName) {
        return originalName;
    }

    /**
     * Called by the method capture on entering a woven method at the given call depth: for a JDBC
     * execute call that no outer one of its thread is timed by, the SQL it runs (its SQL argument,
     * else the SQL its statement was prepared with); otherwise null.
     */
    String executionStarted(CaptureLocation location, Object statement, String sql, int depth) {
        if (!location.isSQLExecution()) {
            return null;
        }
        int[] timed = timedDepth.get();
        if (timed[0] >= 0 && timed[0] < depth) {
            return null;
        }
        if (sql == null && statement != null) {
            sql = preparedSQL.get(statement);
        }
        timed[0] = (sql != null) ? depth : -1;
        return sql;
    }

    /**
     * Called by the method capture when a call timed by its SQL ends.
     */
    void executionEnded(String sql, long nanos, boolean thrown) {
        timedDepth.get()[0] = -1;
        synchronized (topNSQL) {
            topNSQL.addValue(sql, (int) Math.min(Integer.MAX_VALUE, nanos / 1000L), thrown);
        }
    }

    /**
     * A copy of the SQL top N, which can be sent while statements run.
     */
    AggregateTopN getTopNSQL() {
        try {
            String copy;
            synchronized (topNSQL) {
                copy = SerializedDataTransporter.serializeAndEncode(topNSQL);
            }
            return (AggregateTopN) SerializedDataTransporter.decodeAndDeserialize(copy);
        } catch (Exception e) {
            getLog().warning("Unable to copy the SQL top N", e);
            return new AggregateTopN();
        }
    }

    void resetSQL() {
        synchronized (topNSQL) {
            topNSQL.reset();
        }
    }

    public void logDebug(String message) {
        getLog().debug(message);
    }

    public void logInfo(String message) {
        getLog().info(message);
    }

    public void logWarning(String message) {
        getLog().warning(message);
    }

    public void logSevere(String message) {
        getLog().severe(message);
    }

    public void logDebugOncePerKey(String key, String message) {
        if (loggedKeys.add(key)) {
            logDebug(message);
        }
    }

    public void logInfoOncePerKey(String key, String message) {
        if (loggedKeys.add(key)) {
            logInfo(message);
        }
    }

    public void logWarningOncePerKey(String key, String message) {
        if (loggedKeys.add(key)) {
            logWarning(message);
        }
    }

    public void logSevereOncePerKey(String key, String message) {
        if (loggedKeys.add(key)) {
            logSevere(message);
        }
    }

    private static Logger getLog() {
        return JavaProbe.getLog(ILoggerDefines.CAPTURE_CAT);
    }
}
