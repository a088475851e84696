/*
 * Static helpers that run a SwingRunnable on the event dispatch thread: inline when already on it,
 * queued, blocking until done, or after a one-shot timer.
 */
package com.melsaro.diagnostics.client.gui.swing.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Helpers for running work on the Swing event dispatch thread.
 */
public class SwingThreader
{
    /**
     * Runs the work immediately when on the dispatch thread and otherwise queues it, so the call
     * may return before or after the work finishes.
     */
    public static void callInSwingThread(final SwingRunnable runner)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            runner.run();
        } else
        {
            callInSwingThreadLater(runner);
        }
    }

    public static void callInSwingThreadLater(final SwingRunnable runner)
    {
        SwingUtilities.invokeLater(runner);
    }

    public static void callInSwingThreadAndWait(final SwingRunnable runner) throws
            InterruptedException, InvocationTargetException
    {
        try
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                runner.run();
            } else
            {
                // Blocks the calling thread until the queued work completes; invokeAndWait throws
                // when called from the dispatch thread itself, hence the check above.
                SwingUtilities.invokeAndWait(runner);
            }
        } catch (InvocationTargetException invocationTargetException)
        {
            throw invocationTargetException;
        }

    }

    /**
     * timerLength is the delay in milliseconds, and with repeats off the runner fires once on the
     * dispatch thread; 500 runs it about half a second after start.
     */
    public static void callWhenTimerExpires(final SwingRunnable runner, final int timerLength)
    {
        final Timer aTimer = new Timer(timerLength, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                runner.run();
            }
        });

        aTimer.setRepeats(false);
        aTimer.start();
    }
}
