/*
 * Runs a link's incoming messages on a dedicated thread. It takes messages from the link's process
 * queue, waiting on the queue's monitor while it is empty, and lets each message handle itself
 * against the link, sending back any non-null response. The loop ends when the link reports
 * closed, or when a link failure, interrupt or other throwable is logged. Code that fills the
 * queue must add under the queue's lock and notify it to wake this thread.
 */
package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;
import com.melsaro.diagnostics.common.net.link.api.LinkFailure;

import java.util.LinkedList;

/**
 * Thread to process links.
 */
class LinkThread extends Thread
{
    private ILink link = null;
    
    /**
     * Run method
     */
    public void run()
    {
        // With no link there is no queue to drain, so the thread ends at once.
        if (link == null)
        {
            return;
        }
        LinkedList processQueue = link.getProcessQueue();
        
        try
        {
            IMessage msg = null;
            while (!link.isClosed())
            {
                msg = null;
                synchronized (processQueue)
                {
                    if (processQueue.size() > 0)
                    {
                        msg = (IMessage)processQueue.removeFirst();
                    }
                    else 
                    {
                        // The queue is checked again after waking because a wakeup may find it
                        // empty; msg then stays null and the loop re-tests isClosed.
                        processQueue.wait();
                        if (processQueue.size() > 0)
                        {
                            msg = (IMessage)processQueue.removeFirst();
                        }
                    }
                }
                
                if (msg != null)
                {
                    // The level is checked first so the message string is only built when level-5
                    // logging is on.
                    if (LoggerManager.isEnabledFor("com.melsaro.opal.common.link", 5))
                    {
                        LoggerManager.log("com.melsaro.opal.common.link", 5, "Message to process: " + msg);
                    }
                    IMessageResponse response = msg.handleRequest(link);
                    
                    // ResponseMessage.handleRequest returns null, so responses that arrive are
                    // never answered.
                    if (response != null)
                    {
                        link.send(response);                      
                    }

                }
            }
        }
        catch (LinkFailure lf)
        {
            LoggerManager.log("com.melsaro.opal.common.link", 3,
                              "Failure while processing a message",
                              lf);
        }
        catch (InterruptedException ie)
        {
            // An interrupt during the wait ends the thread quietly.
            LoggerManager.log("com.melsaro.opal.common.link", 5, "Interrupted while processing a message");
        }
        catch (Throwable t)
        {
            LoggerManager.log("com.melsaro.opal.common.link", 1,
                              "Error processing link queue",
                              t);
        }
        finally
        {
            LoggerManager.log("com.melsaro.opal.common.link", 3,
                              "LinkThread exiting");
        }
    }

    protected LinkThread(final ILink aLink, final ThreadGroup group)
    {
        super(group, "LinkThread processor");
        link = aLink;
    }

}
