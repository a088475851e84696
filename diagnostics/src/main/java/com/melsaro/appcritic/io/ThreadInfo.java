/*
 * Serializable record of one native thread's timing and scheduling data, built once from raw
 * counters. The constructor turns kernel, user and wait times from 100-nanosecond units into
 * milliseconds and keeps create and exit times raw; getCreateDate converts the create time to a
 * Date. State and wait reason are stored as integer codes and turned into display text through two
 * tables of localized strings. Those tables are loaded from the resource manager at class load,
 * with a fallback string for codes the tables don't cover.
 */
package com.melsaro.appcritic.io;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.Serializable;
import java.util.Date;

public class ThreadInfo implements Serializable {

    private static final long serialVersionUID = 6723779513019379078L;
	// For the ThreadStates/WaitReasons:  right now
    // this constraints the data model to the Windows approach, which is not cross platform

    protected int threadNativeId;
    protected long createTime;
    protected long exitTime;
    protected double kernelTimeMS;
    protected double userTimeMS;
    protected double waitTimeMS;
    protected long startAddress;
    protected long contextSwitchCount;
    protected int state;
    protected int waitReason;

    /**
     * Declared before the two tables because static fields initialize in text order; if it
     * followed them, building the tables would call a null manager.
     */
    private static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

    private static final String KEY_PREFIX = "system.thread_info";

    /**
     * An entry's position is the state code it names, so reordering entries changes which text
     * each code shows; codes 0 to 7 have entries.
     */
    static final String[] THREAD_STATES =
    {
            resourceManager.getString( KEY_PREFIX + ".thread_states.initialized"),
            resourceManager.getString( KEY_PREFIX + ".thread_states.ready"),
            resourceManager.getString( KEY_PREFIX + ".thread_states.running"),
            resourceManager.getString( KEY_PREFIX + ".thread_states.standby"),
            resourceManager.getString( KEY_PREFIX + ".thread_states.terminated"),
            resourceManager.getString( KEY_PREFIX + ".thread_states.wait"),
            resourceManager.getString( KEY_PREFIX + ".thread_states.transition"),
            resourceManager.getString( KEY_PREFIX + ".thread_states.unknown"),
    };
    /**
     * Indexed by wait-reason code in the same way as the state table; the 26 entries cover codes 0
     * to 25.
     */
    static final String[] WAIT_REASONS =
    {
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.executive"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.free_page"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.page_in"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.pool_allocation"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.delay_execution"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.suspended"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.user_request"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_executive"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_free_page"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_page_in"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_pool_allocation"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_delay_execution"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_suspended"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_user_request"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_event_pair"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_queue"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_lpc_recieve"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_lpc_reply"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_page_out"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_rendezvous"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.spare2"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.spare3"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.spare4"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.spare5"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.spare6"),
            resourceManager.getString( KEY_PREFIX + ".wait_reasons.wr_kernel")
    };

    /**
     * Divides by 10000 because that many 100-nanosecond units make one millisecond, so 25000
     * becomes 2.5 ms; casting to double first keeps the fraction.
     */
    private double getDouble(long time100NanoSecs)
    {
        return (double) time100NanoSecs / 10000.0D;
    }

    public ThreadInfo( int threadNativeId, long createTime, long exitTime, long kernelTime
            , long userTime, long waitTime, long startAddress, long contextSwitchesCount, long state, long waitReason )
    {
        this.threadNativeId = threadNativeId;
        this.createTime = createTime;
        this.exitTime = exitTime;
        this.kernelTimeMS = getDouble(kernelTime);
        this.userTimeMS = getDouble(userTime);
        this.waitTimeMS = getDouble(waitTime);
        this.startAddress = startAddress;
        this.contextSwitchCount = contextSwitchesCount;
        // Both long codes are narrowed to int here, so a value outside the int range wraps before
        // any table lookup.
        this.state = (int)state;
        this.waitReason = (int)waitReason;
    }

    // createTime is in 100ns units since 1601-01-01; shift to the Java epoch in millis
    public Date getCreateDate(){
        // Integer division drops any sub-millisecond remainder before the epoch shift is applied.
        return new Date((createTime /10000) -11644473600000L);
    }

    public int getThreadNativeId()
    {
        return threadNativeId;
    }

    /**
     * Returned in the raw units given to the constructor, unlike getCreateDate, which converts.
     */
    public long getCreateTime() {
      return createTime;
    }

    public long getExitTime() {
      return exitTime;
    }

    /**
     * Already in milliseconds, converted once in the constructor, so the getter does no
     * arithmetic.
     */
    public double getKernelTimeMS()
    {
        return kernelTimeMS;
    }

    public double getUserTimeMS()
    {
        return userTimeMS;
    }

    public double getWaitTimeMS()
    {
        return waitTimeMS;
    }

    public long getStartAddress()
    {
        return startAddress;
    }

    public long getContextSwitchCount()
    {
        return contextSwitchCount;
    }

    public int getState()
    {
        return state;
    }

    public String getStateString()
    {
        String ret;
        try {
            // Any code outside 0 to 7, negative ones included, throws out of the array access and
            // is answered with the undefined-state text instead of an exception.
            ret = THREAD_STATES[state];
        } catch (ArrayIndexOutOfBoundsException e) {
            ret = resourceManager.getString( KEY_PREFIX + ".thread_states.undefined_state");
        }
        return ret;
    }

    public int getWaitReason()
    {
        return waitReason;
    }

    public String getWaitReasonString()
    {
        String ret;
        try {
            // Codes outside 0 to 25 fall back to a resource string looked up under the
            // thread_states prefix.
            ret = WAIT_REASONS[waitReason];
        } catch (ArrayIndexOutOfBoundsException e) {
            ret = resourceManager.getString( KEY_PREFIX + ".thread_states.undefined_reason");
        }
        return ret;
    }

}
