/*
 * Runs one NIO selector loop for event readers and coordinates selector changes made from other
 * threads. Each implRun pass waits until no register or unregister call is pending, then takes
 * selectMutex, blocks in select() and releases the mutex. It then calls doNBIO on each ready
 * reader attached to a selected key. Register and unregister calls count themselves in
 * outstandingSelectionOps, wake the selector and any idle wait, and take the same mutex, so key
 * changes happen only while the loop is outside select().
 */
package com.melsaro.diagnostics.ec.communication;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.StateRunnable;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class IOThread extends StateRunnable
{
    private final Selector selector;

    private final Mutex selectMutex = new Mutex();

    /**
     * Number of register or unregister calls waiting for selectMutex, guarded by this object's
     * monitor; the loop does not retake the mutex while the count is above zero.
     */
    private int outstandingSelectionOps = 0;

    public IOThread() throws IOException
    {
        selector = Selector.open();
    }

    public boolean implRun()
    {
        // Wait for reader thread to get out of the way.
        synchronized (this) {
            // wait releases the monitor, which lets the synchronized register and unregister
            // methods run; each notifies when it finishes.
            while (0 < outstandingSelectionOps) {
                try {
                    this.wait();
                }
                catch (InterruptedException ie) {
                    // Shutting down
                    return true;
                }
            }
            // mutex against the addition/removal operations on the selector
            try {
                selectMutex.acquire();
            }
            catch (InterruptedException e) {
                // Shutting down
                return true;
            }
        }
        int readyCount;
        // With no keys, select() would block until a wakeup, so the loop releases the mutex and
        // instead sleeps on the monitor until a register call notifies it.
        if (selector.keys().size() > 0) {
            try {
                readyCount = selector.select();
            }
            catch (IOException ioe) {
                readyCount = 0;
                Loggers.EVENTLISTENER.warning("error selecting ready channels", ioe);
            }
            finally {
                selectMutex.release();
            }
        } else {
            selectMutex.release();
            // If there's no keys registered, don't run the
            // selector.
            readyCount = 0;
            synchronized (this) {
                try {
                    // Rechecked under the monitor, so a key registered between the release and
                    // this point skips the wait.
                    if (selector.keys().isEmpty()) {
                        this.wait();
                    }
                } catch (InterruptedException ie) {
                    // Shutting down
                    return true;
                }
            }
        }
        if (0 < readyCount) {
            doIO(selector.selectedKeys());
        }
        return true;
    }

    private void doIO(Set selectedKeys)
    {
        Iterator iter = selectedKeys.iterator();
        while (iter.hasNext()) {
            SelectionKey key = (SelectionKey) iter.next();
            EventReader session = (EventReader) key.attachment();
            // Removing the key from the selected set after the read stops it from being handled
            // again on the next pass.
            session.doNBIO();
            iter.remove();
        }
    }

    public synchronized void registerReaderForNBIO(EventReader eventReader) throws IOException
    {
        // Counting first, then waking both select() and any monitor wait, makes the loop release
        // selectMutex and not retake it before this call gets it.
        outstandingSelectionOps++;
        selector.wakeup();
        this.notify();
        try {
            selectMutex.acquire();
        }
        catch (InterruptedException ie) {
            Loggers.EVENTLISTENER.warning("interrupted scheduling reader for IO, read will be cancelled");
            // An interrupt abandons the request: the reader's channel is closed and the count
            // restored so the loop can go on.
            eventReader.closeChannel();
            outstandingSelectionOps--;
            this.notify();
            return;
        }
        try {
            // A reader already known to the selector only gets read interest back; the first call
            // registers its socket with the reader as the key's attachment.
            if (null != eventReader.selectionKey) {
                eventReader.selectionKey.interestOps(SelectionKey.OP_READ);
            } else {
                eventReader.selectionKey = eventReader.socket.register(selector, SelectionKey.OP_READ, eventReader);
            }
        } finally {
            outstandingSelectionOps--;
            this.notify();
            selectMutex.release();
        }
    }

    public synchronized void unregisterReaderForNBIO(EventReader eventReader) throws IOException
    {
        outstandingSelectionOps++;
        selector.wakeup();
        this.notify();
        try {
            selectMutex.acquire();
        }
        catch (InterruptedException ie) {
            Loggers.EVENTLISTENER.warning("interrupted scheduling reader for IO, read will be cancelled");
            eventReader.closeChannel();
            outstandingSelectionOps--;
            this.notify();
            return;
        }
        try {
            // Interest zero keeps the key registered but never selected; the reader must have been
            // registered before.
            eventReader.selectionKey.interestOps(0);
        } finally {
            outstandingSelectionOps--;
            this.notify();
            selectMutex.release();
        }
    }

    public void removeReader(EventReader eventReader) throws IOException
    {
        // The wakeup makes select() return so the cancelled key is dropped, and the null key makes
        // a later register start with a new key.
        eventReader.selectionKey.cancel();
        eventReader.selectionKey = null;
        selector.wakeup();
    }
}
