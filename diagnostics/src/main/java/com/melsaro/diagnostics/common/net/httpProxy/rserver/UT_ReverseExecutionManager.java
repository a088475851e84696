/*
 * Exercises ReverseExecutionManager by playing both sides of a reverse request. A background
 * loopback thread waits for commands addressed to an oid and answers each one with the command's
 * own request body as the response body. The test thread submits commands and checks that each
 * reply echoes its body and carries the command's unique id. ReverseResult registers itself as the
 * result handler when it is built, stores the streamed header and body, and blocks on the
 * manager's execution in getResult. Every test ends by asserting that the manager's three waiter
 * collections are empty, so no command or response is left pending.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import com.melsaro.diagnostics.common.modules.monitoring.Monitor;
import com.melsaro.diagnostics.common.modules.query.AsyncResult;
import com.melsaro.diagnostics.common.modules.query.ReverseResponse;
import com.melsaro.diagnostics.common.net.httpProxy.CommandMessage;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.ResponseMessage;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultHandler;
import com.melsaro.diagnostics.common.net.httpProxy.api.ReverseCommand;
import com.melsaro.diagnostics.common.util.ExceptionReportingThread;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Test {@link ReverseExecutionManager ReverseExecutionManager}.
 */

public class  UT_ReverseExecutionManager extends TestCase
{
    /**
     * Milliseconds allowed for reply threads to finish and for async results; it matches the
     * 1000ms limits put into properties.
     */
    private static final int TIMEOUT =1000;

   
    public UT_ReverseExecutionManager()
    {
        super(UT_ReverseExecutionManager.class.getName());
        // The properties field initializer runs before this constructor body, so the field is
        // already set here even though it is declared further down.
        properties.setProperty("rhttp.max_hold","1000ms");
        properties.setProperty("rhttp.max_request_wait","1000ms");
    }

    public UT_ReverseExecutionManager(String s)
    {
        super(s);
        properties.setProperty("rhttp.max_hold","1000ms");
        properties.setProperty("rhttp.max_request_wait","1000ms");
    }

    private PropertiesUtil properties = new PropertiesUtil();

    public void testSimple() throws Exception
    {
        ReverseExecutionManager rem = new ReverseExecutionManager(properties, null, new Monitor());
        String oid = "unit_test1";
        byte[] requestBody = new byte[]{42};
        String query = "/something";
        // Started before the command is sent; startLoopbackReplyThread returns only once the
        // thread is running.
        ExceptionReportingThread ert = startLoopbackReplyThread(rem, oid, 1);
        Assert.assertTrue(Arrays.equals(requestBody, sendCommandAndCheckReply(rem, oid, query, requestBody)));
        ert.assertSucceededWithin(TIMEOUT);
        assertClean(rem);
    }

    /**
     * Builds "test:<i>", e.g. 3 gives "test:3".
     */
    private static String intOid(int i)
    {
        return new StringBuffer().append("test:").append(i).toString();
    }
    public void testMultiple() throws Exception
    {
        int numReps = 100;
        ReverseExecutionManager rem = new ReverseExecutionManager(properties, null, new Monitor());
        ArrayList<ExceptionReportingThread> threads = new ArrayList<ExceptionReportingThread>();
        for (int i = 0; i < numReps; i++)
        {
            // i % (numReps / 10) is i % 10, so the 100 single-reply threads share ten oids, ten
            // threads per oid; e.g. i = 23 waits on "test:3".
            threads.add(startLoopbackReplyThread(rem, intOid(i % (numReps / 10)), 1));
        }
        for (int i = 0; i < numReps; i++)
        {
            byte[] val = new byte[]{(byte) i};
            // (byte) i stays below 127 for all 100 values, so every body is distinct and a
            // misrouted reply would fail the comparison.
            Assert.assertTrue(Arrays.equals(val, sendCommandAndCheckReply(rem, intOid(i % (numReps / 10)), "/something", val)));
        }
        for (ExceptionReportingThread ert : threads)
        {
            ert.assertSucceededWithin(TIMEOUT);
        }
        assertClean(rem);
    }

    public void testAsync() throws Exception
    {
        int numReps = 20;
        ReverseExecutionManager rem = new ReverseExecutionManager(properties, null, new Monitor());
        // A single thread serves all 20 commands for "test:1" one after another.
        ExceptionReportingThread t = startLoopbackReplyThread(rem, intOid(1), numReps);
        HashMap<CommandMessage,AsyncResult> results = new HashMap<CommandMessage,AsyncResult>();
        for (int i = 0; i < numReps; i++)
        {
            // Each body differs ("some-key: 0", "some-key: 1", ...), so the echo check below ties
            // each reply to its own command.
            CommandMessage command = new CommandMessage(intOid(1),"/someQuery","GET",new StringBuffer().append("some-key: ").append(i).toString().getBytes(),new HashMap());
            // Building a ReverseResult submits the command at once, so all 20 are outstanding
            // before any result is awaited.
            AsyncResult ar = new ReverseResult(rem, command);
            results.put(command,ar);
      }
        for (Map.Entry me :  results.entrySet())
        {
            // Results are awaited in HashMap order rather than submission order, which works
            // because each command has its own result object.
            ReverseResponse rr = ((AsyncResult)me.getValue()).getResult(TIMEOUT);
            Assert.assertTrue(rr.toString(), !rr.isError());
            Assert.assertTrue(Arrays.equals(rr.getResponseBody(), ((CommandMessage) me.getKey()).getRequestBody()));
        }
        t.assertSucceededWithin(TIMEOUT);
        assertClean(rem);
    }
    /**
     * After every reply has been processed, the manager must hold no open response waiters,
     * command waiters or unassigned response waiters.
     */
    private void assertClean(ReverseExecutionManager rem)
    {
        Assert.assertTrue(rem.getOpenResponseWaiters().isEmpty());
        Assert.assertTrue(rem.getOpenCommandWaiters().isEmpty());
        Assert.assertTrue(rem.getUnassignedResponseWaiters().isEmpty());

    }

    private byte[] sendCommandAndCheckReply(ReverseExecutionManager rem, String oid, String query, byte[] requestBody)
    {
        CommandMessage command = new CommandMessage(oid,query,"GET",requestBody,new HashMap());
        // Waits at most the manager's own request wait limit.
        ReverseResult rr = new ReverseResult(rem, command).getResult(rem.getMaxRequestWaitTime());
        Assert.assertTrue(rr.toString(), !rr.isError());
        // The id in the reply header must equal the command's, showing the response was routed
        // back to the right request.
        Assert.assertEquals(rr.getUniqueId(), command.getUniqueId());
        return rr.getResponseBody();
    }

    private ExceptionReportingThread startLoopbackReplyThread(final ReverseExecutionManager rem, final String oid, final int numReplies)
            throws InterruptedException
    {
        // Handshake: the caller holds startGuard while starting the thread and releases it only
        // inside wait(), so the thread cannot reach notifyAll before the caller is waiting and the
        // wake-up cannot be lost.
        final Object startGuard = new Object();
        ExceptionReportingThread ert = new ExceptionReportingThread()
        {
            protected void _run() throws Exception
            {
                synchronized (startGuard)
                {
                    startGuard.notifyAll();
                }
                for (int i = 0; i < numReplies; i++)
                {
                    // Blocks until the manager hands over a command addressed to oid.
                    CommandMessage cm = rem.waitForCommand(oid, Thread.currentThread().toString(), "Unit Test");
                    // Replies with the command's response code and its request body as the
                    // response body, which is what the callers compare against.
                    rem.processReply(new ResponseMessage(cm.getUniqueId(),cm.getResponseCode(),cm.getRequestBody(),new HashMap(),false));
                }
            }
        };
        synchronized (startGuard)
        {
            ert.start();
            startGuard.wait();
        }
        return ert;
    }

    /**
     * The reply to a command sent through the manager: the manager streams the response to it, and it
     * answers once the manager has completed the command.
     */
    private static class ReverseResult implements AsyncResult, ReverseResponse, HttpResultHandler
    {
        /**
         * Fully qualified because the imported AsyncResult name refers to the query package's
         * type.
         */
        private final com.melsaro.diagnostics.common.net.httpProxy.api.AsyncResult execution;
        private HttpResultHeader header;
        private byte[] responseBody;

        ReverseResult(ReverseExecutionManager rem, CommandMessage command)
        {
            // The command is submitted during construction with this object as the handler that
            // receives the response.
            execution = rem.executeAsyncCommand(command, this);
        }

        /**
         * Keeps the header and reads the whole response stream into memory.
         */
        public void handle(HttpResultHeader responseHeader, HasState describer, InputStream is) throws IOException
        {
            header = responseHeader;
            responseBody = responseHeader.loadEntireResponseContent(is);
        }

        public ReverseResult getResult(long maxTimeToWait)
        {
            execution.waitForCompletion(maxTimeToWait);
            // Returns null when no header arrived within the wait, i.e. no response was handled.
            return (null == header) ? null : this;
        }

        public ReverseCommand getCommand()
        {
            return execution.getCommand();
        }

        public boolean isError()
        {
            // Like getUniqueId, this reads the stored header, so it is only usable after getResult
            // has returned non-null.
            return header.isError();
        }

        public byte[] getResponseBody()
        {
            return responseBody;
        }

        public long getUniqueId()
        {
            return header.getUniqueId();
        }

        public String toString()
        {
            return String.valueOf(header);
        }
    }

}
