/*
 * Engine that starts a response's execution and supplies the Executor its tasks run on.
 */
package com.melsaro.diagnostics.common.util.taskengine;

import java.util.concurrent.Executor;

public interface ITaskEngine<RT extends IResponse> {
    public abstract void startExecution(RT response);

    public abstract Executor getThreadPool();
}
