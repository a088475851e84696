package com.melsaro.diagnostics.common.util.taskengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.util.taskengine.exceptions.TaskExecutionException;
import com.melsaro.diagnostics.common.util.taskengine.exceptions.TimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class BaseTaskTest {

    static class Engine extends TaskEngine<IResponse> {
        Engine() {
            setThreadPool(new Executor() {
                public void execute(Runnable command) {
                    command.run();
                }
            });
        }
    }

    static class Step extends BaseTask<Engine> {
        private final List<String> log;
        private final boolean fail;

        @SuppressWarnings("unchecked")
        Step(int id, Engine engine, List<String> log, boolean fail) {
            super(id, engine, null, new BaseTask[0]);
            this.log = log;
            this.fail = fail;
        }

        public void executeTask() {
            log.add("step" + id);
            if (fail) {
                throw new IllegalStateException("step" + id + " failed");
            }
        }
    }

    static class Request extends BaseRequest<Engine, Request.Response> {
        final List<String> log = new ArrayList<String>();
        boolean failSecondStep;

        class Response extends BaseRequest<Engine, Response>.ResponseTask<IResult> {
            Response(int id, Engine engine) {
                super(id, engine, new Step[] {new Step(1, engine, log, false), new Step(2, engine, log, failSecondStep)});
            }

            public void executeTask() {
                log.add("combine");
                setResult(new IResult() {
                });
            }
        }

        public Response createResponse(int id, Engine engine) {
            return new Response(id, engine);
        }
    }

    @Test
    public void parentRunsAfterAllItsLeaves() throws Exception {
        Engine engine = new Engine();
        Request request = new Request();
        Request.Response response = request.createResponse(0, engine);
        assertEquals(2, response.getLeafTasks().length);

        engine.startExecution(response);
        assertTrue(response.getResult(1000) != null);
        assertEquals("[step1, step2, combine]", request.log.toString());
        assertEquals(1.0D, response.getProgress(), 0.0D);
    }

    @Test
    public void failingLeafFailsTheParentWithoutRunningIt() throws Exception {
        Engine engine = new Engine();
        Request request = new Request();
        request.failSecondStep = true;
        Request.Response response = request.createResponse(0, engine);
        engine.startExecution(response);
        try {
            response.getResult();
            fail();
        } catch (TaskExecutionException e) {
            assertEquals("step2 failed", e.getCause().getMessage());
        }
        assertEquals("[step1, step2]", request.log.toString());
    }

    @Test(expected = TimeoutException.class)
    public void waitingOnATaskNobodyStartedTimesOut() throws Exception {
        new Request().createResponse(0, new Engine()).waitForCompletion(20);
    }

    @Test(expected = IllegalStateException.class)
    public void aTaskIsScheduledOnlyOnce() {
        Engine engine = new Engine();
        ITask leaf = new Request().createResponse(0, engine).getLeafTasks()[0];
        leaf.scheduleExecution(engine.getThreadPool());
        leaf.scheduleExecution(engine.getThreadPool());
    }
}
