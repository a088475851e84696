package com.melsaro.diagnostics.common.io.profiler;

import com.melsaro.diagnostics.common.util.json.org.JSONArray;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Canonical bean representation of JVM thread data post data calculation.
 */
public class ThreadDiagInfo implements Serializable {
    private static final long serialVersionUID = 1733642917141352039L;

    private long threadId;
    private String threadName;
    private double cpuTime;
    private double userTime;
    private long blockedTime;
    private long blockedCount;
    private long waitedTime;
    private long waitedCount;
    private String lockName;
    private String lockOwnerName;
    private long lockOwnerId;
    private List<StackTraceElement> stackTrace;
    private com.melsaro.diagnostics.common.data.ThreadStates states;
    private String currentMethod;
    private boolean identical;

    public ThreadDiagInfo(JMXThreadInfo orig, com.melsaro.diagnostics.common.data.ThreadStates calculatedStates, String method, boolean ident) {
        this.threadId = orig.getThreadId();
        this.cpuTime = orig.getCpuTime();
        this.userTime = orig.getUserTime();
        this.threadName = orig.getThreadName();
        this.blockedTime = orig.getBlockedTime();
        this.blockedCount = orig.getBlockedCount();
        this.waitedTime = orig.getWaitedTime();
        this.waitedCount = orig.getWaitedCount();
        this.lockName = orig.getLockName();
        this.lockOwnerName = orig.getLockOwnerName();
        this.lockOwnerId = orig.getLockOwnerId();
        // Arrays.asList gives a fixed-size view backed by the source array, so it cannot be grown,
        // and it throws if the trace is null.
        this.stackTrace = Arrays.asList(orig.getStackTrace());
        this.states = calculatedStates;
        this.currentMethod = method;
        this.identical = ident;
    }
    
    public ThreadDiagInfo() {
    	// Defaults use empty strings rather than null, unlike the JMX path, where lock names may
    	// be null.
    	this.threadId = 0;
    	this.cpuTime = 0.0;
    	this.userTime = 0.0;
    	this.threadName = "";
    	this.blockedTime = 0;
    	this.blockedCount = 0;
    	this.waitedTime = 0;
    	this.waitedCount = 0;
    	this.lockName = "";
    	this.lockOwnerName = "";
    	// Defaults to 0 here, whereas the lock-owner documentation uses -1 for no owner.
    	this.lockOwnerId = 0;
    	this.stackTrace = new ArrayList<StackTraceElement>();
    	this.states = null;
    	this.currentMethod = "";
    	this.identical = false;
    }
    
    public ThreadDiagInfo(JSONObject thread) throws JSONException {
    	this();
    	threadName = thread.getString("name");
        threadId = thread.getLong("OSThreadId");
    	double kernelTime = thread.getDouble("kerneltimetotal");
    	userTime = thread.getDouble("usertimetotal");
    	// Stored as a sum so getKernelTime returns the original kernel figure again.
    	cpuTime = kernelTime + userTime;
        waitedTime = thread.getLong("waittimetotal");
        states = new com.melsaro.diagnostics.common.data.ThreadStates(thread);
        JSONObject callStack = thread.optJSONObject("callstack");
        if(callStack != null) {
        	stackTrace = getCallStack(callStack);
        	if(!stackTrace.isEmpty()) {
        		// Only the method name is kept here, unlike the full frame string used in
        		// JMXThreadBasicInfo.
        		currentMethod = stackTrace.get(0).getMethodName();
        	}
        }
    }

    private static List<StackTraceElement> getCallStack(JSONObject calls) throws JSONException {
    	JSONArray methodArray = calls.getJSONArray("method");
    	List<StackTraceElement> callStack = new ArrayList<StackTraceElement>();
    	for(int i=0; i<methodArray.length(); ++i) {
    		String method = methodArray.getString(i);
    		// Each entry must contain "::", or parts[1] throws ArrayIndexOutOfBoundsException;
    		// text after a second "::" is dropped.
    		String[] parts = method.split("::");
    		// No file name or line number is available, so null and 0 are used.
    		callStack.add(new StackTraceElement(parts[0], parts[1], null, 0));
    	}
    	return callStack;
    }
    
    public long getThreadId() {
        return threadId;
    }

    public double getCpuTime() {
        return cpuTime;
    }

    /**
     * @return the time spent by the thread in user mode.
     */
    public double getUserTime() {
        return userTime;
    }

    /**
     * @return the calculated time spent by the thread in kernel mode.  This returns the result of
     * cpuTime - userTime.
     */
    public double getKernelTime() {
        return cpuTime - userTime;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getBlockedTime() {
        return blockedTime;
    }

    public long getBlockedCount() {
        return blockedCount;
    }

    public long getWaitedTime() {
        return waitedTime;
    }

    public long getWaitedCount() {
        return waitedCount;
    }

    public com.melsaro.diagnostics.common.data.ThreadStates getThreadStates() {
        return states;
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


    /**
     * Return the java stack trace this thread.
     * @return List of StackTraceElement representing the execution stack trace of the thread.
     */
    public List<StackTraceElement> getStackTrace() {
        return stackTrace;
    }

    /**
     * Returns the method the thread is currently executing.
     */
    public String getCurrentMethod() {
        return currentMethod;
    }
    /**
     * @return if all stack traces captured during workSnapshot operation were
     * identical.
     */
    public boolean allStackTracesIdentical() {
        return identical;
    }

}
