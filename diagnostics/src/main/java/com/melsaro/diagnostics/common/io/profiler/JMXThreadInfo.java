package com.melsaro.diagnostics.common.io.profiler;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * JVM Thread state data.  Represents current JVM thread state.
 */
public class JMXThreadInfo extends JMXThreadBasicInfo {
    private String threadName;
    private double cpuTime, userTime;
    private long blockedTime, blockedCount, waitedTime, waitedCount;
    private String lockName, lockOwnerName;
    private long lockOwnerId;

    // JDK 1.5 JMX ThreadInfo methods that we will use via reflection
    private static Method getBlockedCountMethod = null;
    /**
     * These stay null if any lookup fails; lookups after the failing one are never tried, so a
     * partial set is possible.
     */
    private static Method getBlockedTimeMethod = null;
    private static Method getWaitedCountMethod = null;
    private static Method getWaitedTimeMethod = null;
    private static Method getThreadNameMethod = null;
    private static Method getLockNameMethod = null;
    private static Method getLockOwnerNameMethod = null;
    private static Method getLockOwnerIdMethod = null;

    // Initialize the above methods if possible.
    static {
        try {
            Class tempClass = Class.forName("java.lang.management.ThreadInfo");
            getBlockedCountMethod = tempClass.getDeclaredMethod("getBlockedCount");
            getBlockedTimeMethod = tempClass.getDeclaredMethod("getBlockedTime");
            getWaitedCountMethod = tempClass.getDeclaredMethod("getWaitedCount");
            getWaitedTimeMethod = tempClass.getDeclaredMethod("getWaitedTime");
            getThreadNameMethod = tempClass.getDeclaredMethod("getThreadName");
            getLockNameMethod = tempClass.getDeclaredMethod("getLockName");
            getLockOwnerNameMethod = tempClass.getDeclaredMethod("getLockOwnerName");
            getLockOwnerIdMethod = tempClass.getDeclaredMethod("getLockOwnerId");
        } catch (ClassNotFoundException e) {
            LoggerManager.info(JMXThreadInfo.class, "Could not initialize JMXThreadInfo, probably running on JDK 1.4 or earlier.");
        } catch (NoSuchMethodException e) {
            LoggerManager.info(JMXThreadInfo.class, "Could not initialize JMXThreadInfo methods, probably running on JDK 1.4 or earlier.");
        }

    }

    /**
     * Create a JMXThreadInfo bean of the given ThreadInfo.
     *
     * @param threadId Thread identifier.
     * @param threadInfo The JMX ThreadInfo instance used to extract thread info, passed in as Object
     * so that we don't try to load a class that doesn't exist on JDK 1.4 runtimes.
     * @param cpuTime Thread CPU time (nanoseconds) (total cpu time)
     * @param userTime Thread user time (nanoseconds) (user time in user mode)
     */
    public JMXThreadInfo(long threadId, Object threadInfo, long cpuTime, long userTime) throws IllegalAccessException, InvocationTargetException {
        super(threadId, threadInfo);
        // Dividing by 1e6 converts nanoseconds to milliseconds as a double, so 2,500,000 ns
        // becomes 2.5 ms.
        this.cpuTime = cpuTime / 1e6;
        this.userTime = userTime / 1e6;

        // These reflective calls throw NullPointerException if the static lookup failed, since the
        // Method fields are then null.
        threadName = (String) getThreadNameMethod.invoke(threadInfo, (Object[]) new Class[0]);
        // The primitive long results come back boxed as Long and are unboxed here; a null result
        // would throw.
        blockedTime = ((Long) getBlockedTimeMethod.invoke(threadInfo, (Object[]) new Class[0])).longValue();
        blockedCount = ((Long) getBlockedCountMethod.invoke(threadInfo, (Object[]) new Class[0])).longValue();
        waitedTime = ((Long) getWaitedTimeMethod.invoke(threadInfo, (Object[]) new Class[0])).longValue();
        waitedCount = ((Long) getWaitedCountMethod.invoke(threadInfo, (Object[]) new Class[0])).longValue();

        lockName = (String) getLockNameMethod.invoke(threadInfo, (Object[]) new Class[0]);
        lockOwnerName = (String) getLockOwnerNameMethod.invoke(threadInfo, (Object[]) new Class[0]);
        lockOwnerId = ((Long) getLockOwnerIdMethod.invoke(threadInfo, (Object[]) new Class[0])).longValue();
    }

    /**
     * Total CPU time in milliseconds, converted from nanoseconds in the constructor.
     */
    public double getCpuTime(){
        return cpuTime;
    }

    /**
     * @return the time spent by the thread in user mode (ms).
     */
    public double getUserTime(){
        return userTime;
    }

    /**
     * @return the calculated time spent by the thread in kernel mode.  This returns the result of
     * cpuTime - userTime.
     */
    public double getKernelTime(){
        // Both values are in milliseconds, so kernel time is in milliseconds too; it can be
        // negative if the two readings were taken at different moments.
        return cpuTime - userTime;
    }

    public String getThreadName(){
        return threadName;
    }

    public long getBlockedTime(){
        return blockedTime;
    }

    public long getBlockedCount(){
        return blockedCount;
    }

    public long getWaitedTime(){
        return waitedTime;
    }

    public long getWaitedCount(){
        return waitedCount;
    }

    /**
     * Returns the name of the lock, or {@code null} if
     * this thread is not blocked to acquire a lock.
     *
     * @return the name of the lock this thread is blocked to
     *       acquire or {@code null}.
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * Returns the thread name of the owner of the lock
     * that this thread is blocked to acquire, or {@code null}
     * if no thread owns the lock or this thread is not
     * blocked to acquire any lock.
     *
     * @return the threadName of the owner of the lock
     *       this thread is blocked to acquire, or {@code null}
     *       if no thread owns the lock.
     */
    public String getLockOwnerName() {
        return lockOwnerName;
    }

    /**
     * Returns the ID of the owner thread of the lock
     * that this thread is blocked to acquire, or {@code -1}
     * If no thread owns the lock or this thread is not
     * blocked to acquire any lock.
     *
     * @return the thread of the owner thread of the lock that
     *       this thread is blocked to acquire, or {@code -1}
     *       if no thread owns the lock.
     */
    public long getLockOwnerId() {
        return lockOwnerId;
    }
}
