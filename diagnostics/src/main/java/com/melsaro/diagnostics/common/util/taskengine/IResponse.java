/*
 * Handle on a running request: callers read its typed result, with or without a timeout, and the
 * engine schedules its leaf tasks.
 */
package com.melsaro.diagnostics.common.util.taskengine;

import com.melsaro.diagnostics.common.util.taskengine.exceptions.TaskExecutionException;

public interface IResponse<RT extends IResult> {
    public abstract RT getResult() throws InterruptedException, TaskExecutionException;

    public abstract RT getResult(long timeout) throws InterruptedException, TaskExecutionException;

    public abstract ITask[] getLeafTasks();
}
