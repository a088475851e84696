/*
 * Base engine that starts a response by handing each of its leaf tasks to one shared Executor,
 * which must be set through setThreadPool first; afterPropertiesSet checks that it was.
 */
package com.melsaro.diagnostics.common.util.taskengine;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.concurrent.Executor;

public abstract class TaskEngine
        <RT extends IResponse>
        implements ITaskEngine<RT> {
    protected Executor threadPool;

    public TaskEngine() {
    }

    public void setThreadPool(Executor threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Fails at setup when no executor was set, instead of at the first startExecution.
     */
    public void afterPropertiesSet() {
        if (this.threadPool == null) {
            throw new RuntimeException(new StringBuffer().append("Must set threadPool bean property on ").append(getClass()).toString());
        }
    }

    public Executor getThreadPool() {
        return this.threadPool;
    }

    public void startExecution(RT response) {
        Loggers.TASKENGINE.debug(new StringBuffer().append("starting task execution for ").append(response).toString());
        // Only leaf tasks are scheduled here.
        ITask[] leafTasks = response.getLeafTasks();
        for (ITask leaf : leafTasks)
            leaf.scheduleExecution(getThreadPool());
    }
}
