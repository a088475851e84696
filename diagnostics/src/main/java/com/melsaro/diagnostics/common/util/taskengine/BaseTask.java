package com.melsaro.diagnostics.common.util.taskengine;

import com.melsaro.diagnostics.common.util.taskengine.exceptions.IllegalStateTransitionException;
import com.melsaro.diagnostics.common.util.taskengine.exceptions.TaskExecutionException;
import com.melsaro.diagnostics.common.util.taskengine.exceptions.TimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A task in a tree of tasks. Tasks without children (the leaves) are scheduled by the engine; a task
 * with children is scheduled on the engine's thread pool once all of its children have completed.
 * When a task fails, its parent and every task above fail with the same cause without running.
 * A task moves from created to scheduled to running to completed (or failed), once only.
 */
public abstract class BaseTask<ET extends ITaskEngine> implements ITask<BaseTask<ET>> {

    private enum State {
        CREATED,
        SCHEDULED,
        RUNNING,
        COMPLETED,
        FAILED
    }

    protected final int id;
    protected final ET engine;
    private BaseTask<ET> parent;
    private final BaseTask<ET>[] children;
    /** Children not yet completed; guarded by this task's lock. */
    private int pendingChildren;
    private State state = State.CREATED;
    private Throwable failure;

    /**
     * Each task in children gets this task as its parent.
     */
    @SuppressWarnings("unchecked")
    protected BaseTask(int id, ET engine, BaseTask<ET> parent, BaseTask<ET>[] children) {
        this.id = id;
        this.engine = engine;
        this.parent = parent;
        this.children = (children == null) ? new BaseTask[0] : children;
        for (BaseTask<ET> child : this.children) {
            child.parent = this;
        }
        this.pendingChildren = this.children.length;
    }

    /**
     * The tasks without children in the tree below and including this task.
     */
    public ITask[] getLeafTasks() {
        List<ITask> leaves = new ArrayList<ITask>();
        collectLeaves(leaves);
        return leaves.toArray(new ITask[leaves.size()]);
    }

    private void collectLeaves(List<ITask> leaves) {
        if (children.length == 0) {
            leaves.add(this);
        }
        for (BaseTask<ET> child : children) {
            child.collectLeaves(leaves);
        }
    }

    /**
     * Lower numbers run first; see ITask.PRIORITY_MAX and PRIORITY_MIN.
     */
    protected int getPriority() {
        return PRIORITY_DEFAULT;
    }

    public int compareTo(BaseTask<ET> other) {
        int byPriority = Integer.compare(getPriority(), other.getPriority());
        return (byPriority != 0) ? byPriority : Integer.compare(id, other.id);
    }

    public void scheduleExecution(Executor executor) throws IllegalStateException {
        synchronized (this) {
            if (state != State.CREATED) {
                throw new IllegalStateTransitionException("Task " + id + " can't be scheduled, it is " + state);
            }
            state = State.SCHEDULED;
        }
        executor.execute(this);
    }

    public void run() {
        synchronized (this) {
            if (state != State.SCHEDULED) {
                throw new IllegalStateTransitionException("Task " + id + " can't run, it is " + state);
            }
            state = State.RUNNING;
        }
        Throwable error = null;
        try {
            executeTask();
        } catch (Throwable t) {
            error = t;
        }
        finish(error);
    }

    private void finish(Throwable error) {
        synchronized (this) {
            state = (error == null) ? State.COMPLETED : State.FAILED;
            failure = error;
            notifyAll();
        }
        if (parent != null) {
            parent.childFinished(error);
        }
    }

    private void childFinished(Throwable error) {
        synchronized (this) {
            // a task that has already failed ignores its other children
            if (state != State.CREATED) {
                return;
            }
            if (error == null && --pendingChildren > 0) {
                return;
            }
            if (error != null) {
                state = State.FAILED;
                failure = error;
            }
        }
        if (error != null) {
            finish(error);
        } else {
            scheduleExecution(engine.getThreadPool());
        }
    }

    public synchronized double getProgress() {
        switch (state) {
            case COMPLETED:
            case FAILED:
                return 1.0D;
            case RUNNING:
                return PROGRESS_UNKNOWN;
            default:
                return 0.0D;
        }
    }

    public synchronized void waitForCompletion() throws TaskExecutionException, InterruptedException {
        while (state != State.COMPLETED && state != State.FAILED) {
            wait();
        }
        checkFailure();
    }

    /**
     * Throws TimeoutException when the task has not finished within timeout ms.
     */
    public synchronized void waitForCompletion(long timeout) throws TaskExecutionException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        while (state != State.COMPLETED && state != State.FAILED) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new TimeoutException("Task " + id + " did not complete within " + timeout + " ms");
            }
            wait(remaining);
        }
        checkFailure();
    }

    private void checkFailure() throws TaskExecutionException {
        if (state == State.FAILED) {
            throw new TaskExecutionException(failure);
        }
    }

    public String toString() {
        return getClass().getName() + "[" + id + ", " + state + "]";
    }
}
