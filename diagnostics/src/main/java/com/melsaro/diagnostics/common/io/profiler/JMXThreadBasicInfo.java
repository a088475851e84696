package com.melsaro.diagnostics.common.io.profiler;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * JVM Thread basic state information.  Represents current JVM thread state.
 */
public class JMXThreadBasicInfo {
    /**
     * Fields are protected so subclasses can fill or read them without going through the
     * reflective getters.
     */
    protected long threadId;
    protected Thread.State threadState;
    protected StackTraceElement[] stackTrace;

    // JDK 1.5 JMX ThreadInfo methods that we will use via reflection
    private static Method getThreadStateMethod = null;
    /**
     * Both methods stay null when the management API is absent, so the constructor then fails with
     * a NullPointerException.
     */
    private static Method getStackTraceMethod = null;

    // Initialize the above methods if possible.
    static {
        try {
            Class tempClass = Class.forName("java.lang.management.ThreadInfo");
            getThreadStateMethod = tempClass.getDeclaredMethod("getThreadState");
            getStackTraceMethod = tempClass.getDeclaredMethod("getStackTrace");
        } catch (ClassNotFoundException e) {
            LoggerManager.info(JMXThreadBasicInfo.class, "Could not initialize JMXThreadBasicInfo, probably running on JDK 1.4 or earlier.");
        } catch (NoSuchMethodException e) {
            LoggerManager.info(JMXThreadBasicInfo.class, "Could not initialize JMXThreadBasicInfo methods, probably running on JDK 1.4 or earlier.");
        }
    }

    /**
     * Create a JMXThreadBasicInfo bean of the given ThreadInfo.
     *
     * @param threadId Thread identifier.
     * @param threadInfo The JMX ThreadInfo instance used to extract basic call stack/thread state info, passed in as Object
     * so that we don't try to load a class that doesn't exist on JDK 1.4 runtimes.
     */
    public JMXThreadBasicInfo(long threadId, Object threadInfo) throws IllegalAccessException, InvocationTargetException {
        this.threadId = threadId;
        // The empty Class array is cast to Object[] so it is passed as the varargs argument list
        // rather than as a single argument.
        this.threadState = (Thread.State) getThreadStateMethod.invoke(threadInfo, (Object[]) new Class[0]);
        this.stackTrace = (StackTraceElement[]) getStackTraceMethod.invoke(threadInfo, (Object[]) new Class[0]);
    }

    /** Return the thread identifier for this thread. */
    public long getThreadId() {
        return threadId;
    }

    /** Return the java.lang.Thread State of this thread. */
    public Thread.State getThreadState() {
        return threadState;
    }

    /**
     * Return the context java stack trace this thread.
     * @return StackTraceElement[] representing the execution stack trace of the thread.
     */
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    /**
     * Returns the string form of the top stack frame of this thread.
     *
     * @return String representing the current method that this thread is executing, or null if there is no stack trace.
     */
    public String getCurrentMethod() {
        // Returns null for both a null and an empty stack trace, so callers must not assume a
        // frame exists.
        String currentMethod = null;
        if (stackTrace != null && stackTrace.length > 0) {
            currentMethod = stackTrace[0].toString();
        }
        return currentMethod;
    }


}
