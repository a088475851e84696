package com.melsaro.diagnostics.common.io.profiler;

/**
 * Interface to the thread diagnostics tool
 */
public interface IThreadTool
{
    /**
     * Whether this is agent's first hit after restart. If this method return
     * <code>true</code>, certain data (those that indicate differences to
     * previous snapshot) may be unavailable
     * @return <code>true</code> if this hit is (probably) first hit since
     * restart, <code>false</code> otherwise
     */
    public boolean isInitialized();
    
    /**
     * Whether thread diagnostics tool is enabled in this agent
     * @return <code>true</code> if thread diagnostics tool is enabled in this
     * agent, <code>false</code> otherwise
     */
    public boolean isEnabled();
    
    /**
     * Returns data from thread dump, enhanced (by the tool) with other thread
     * data, depending on what thread info sets are requested by the server
     * 
     * @param threadInfoSets
     *            What data to return about threads (numbers from 0 to 3
     *            inclusive). When user specifies nothing, at default, sets
     *            STACKTRACE, STATE, NAME are fetched; these are merged into a
     *            dump
     *            <ul>
     *            <li>0 (stacktrace dump): usual stack trace, but also prepends
     *            thread name, state, and blocker, which makes things more
     *            usable</li>
     *            <li>name dump (1): thread name, some general summary
     *            statistics</li>
     *            <li>state dump (2): thread state, lock, lock owner</li>
     *            <li>resource consumption dump (3): thread name and CPU / system /
     *            user time used since thread launch (in nanoseconds). <u>Only
     *            available in server's request and requires thread CPU timing
     *            switched on</u></li>
     *            </ul>
     * @return Array, with each element being data about one thread
     * @throws ThreadToolException
     *             Thread not dumpable for &mdash; whatever &mdash; reasons
     */
    public ThreadDiagInfo[] getThreadDiagInfos( int threadInfoSets ) throws ThreadToolException;
    
    /**
     * Whether thread contention monitoring is enabled or not
     * 
     * @return <code>true</code> if thread contention monitoring is supported and
     * enabled in agent's VM, <code>false</code> otherwise
     */
    boolean isThreadContentionMonitoringEnabled();
    
    /**
     * Throwable containing more information about thread tool exceptions
     */
    class ThreadToolException extends Exception {
        /**
         * The only constructor requires a message.
         */
        public ThreadToolException(String message) {
            super(message);
        }
    }
}
