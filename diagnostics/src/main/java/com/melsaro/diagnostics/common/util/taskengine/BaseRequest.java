/*
 * Pairs a request with its response: subclasses implement createResponse to build a ResponseTask,
 * which runs on the engine as a task, and whose getResult methods wait for that task to finish
 * before returning the value stored by setResult.
 */
package com.melsaro.diagnostics.common.util.taskengine;

import com.melsaro.diagnostics.common.util.taskengine.exceptions.TaskExecutionException;

public abstract class BaseRequest<ET extends ITaskEngine, ResponseType extends BaseRequest.ResponseTask> {
    public BaseRequest() {
    }

    public abstract class ResponseTask<RT extends IResult> extends BaseTask<ET> implements IResponse {
        private RT result;

        protected ResponseTask(int id, ET engine, BaseTask<ET>[] tasks) {
            super(id, engine, null, tasks);
        }

        protected void setResult(RT result) {
            this.result = result;
        }

        /**
         * Returns null if the task completes without setResult being called.
         */
        public RT getResult() throws InterruptedException, TaskExecutionException {
            waitForCompletion();
            return result;
        }

        public RT getResult(long timeout) throws InterruptedException, TaskExecutionException {
            waitForCompletion(timeout);
            return result;
        }
    }

    public abstract ResponseType createResponse(int id, ET engine);
}
