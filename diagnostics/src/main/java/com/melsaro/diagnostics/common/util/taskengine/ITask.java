/*
 * Contract for a runnable unit of work that can be ordered against others, scheduled on an
 * Executor, awaited with or without a timeout, and asked for its progress.
 */
package com.melsaro.diagnostics.common.util.taskengine;

import com.melsaro.diagnostics.common.util.taskengine.exceptions.TaskExecutionException;

import java.util.concurrent.Executor;

public interface ITask<T> extends Runnable, Comparable<T> {
    /**
     * 0.0/0.0 is NaN, so test for it with Double.isNaN, never with ==.
     */
    public static final double PROGRESS_UNKNOWN = 0.0D / 0.0D;
    public static final int PRIORITY_MAX = 0;
    public static final int PRIORITY_MIN = 100;
    public static final int PRIORITY_DEFAULT = 50;

    public abstract void executeTask();

    public abstract void waitForCompletion(long timeout) throws TaskExecutionException, InterruptedException;

    public abstract void waitForCompletion() throws TaskExecutionException, InterruptedException;

    public abstract void scheduleExecution(Executor executor) throws IllegalStateException;

    public abstract double getProgress();
}
