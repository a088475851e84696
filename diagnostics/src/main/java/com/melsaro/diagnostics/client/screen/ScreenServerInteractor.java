/*
 * Runs queued data-source requests one at a time, in the order they were submitted.
 * queueServerInteraction wraps each request's creator and listener and appends the wrapper to a
 * list, then schedules a step on the Swing thread. That step starts the head of the list only when
 * no request is in flight. The wrapper's dataChanged forwards the result to the real listener,
 * clears the in-flight marker and schedules another step, so each completion pulls in the next
 * request. The list and the in-flight field are shared between these steps and the callbacks.
 */
package com.melsaro.diagnostics.client.screen;

import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;

import java.util.ArrayList;
import java.util.List;

/**
 * This class serves to serialize all database updates coming from the screen. This is to prevent
 * multiple database updates from being flushed concurrently, so we keep them in a list and
 * execute them serially.
 */
class ScreenServerInteractor
{
    private DataHandleListenerWrapper serverInteractionInProgress;
    private final List<DataHandleListenerWrapper> serverInteractionListeners;
    private final DataSource dataSource;

    ScreenServerInteractor(DataSource dataSource)
    {
        this.dataSource = dataSource;
        serverInteractionListeners = new ArrayList<DataHandleListenerWrapper>();
    }

    /**
     * The data handle is not built here. The creator is called only when the request reaches the
     * front of the queue. For example, if B is queued while A is pending, B waits in the list
     * until A's callback schedules the step that removes it.
     */
    void queueServerInteraction(DataHandleCreator dataHandleCreator, DataHandleListener listener)
    {
        DataHandleListenerWrapper interceptor = new DataHandleListenerWrapper(dataHandleCreator,
                                                                              listener);
        serverInteractionListeners.add(interceptor);
        executeServerInteraction();
    }

    private void executeServerInteraction()
    {
        SwingRunnable serverInteraction = new SwingRunnable() {
            @Override
            protected void doSwingWork()
            {
                // This guard makes repeated scheduling harmless: each queue call schedules a step,
                // but a step that finds a request in flight or an empty list does nothing.
                if (null == serverInteractionInProgress && !serverInteractionListeners.isEmpty())
                {
                    // Removing index 0 takes the oldest entry, which keeps requests in first-in,
                    // first-out order.
                    serverInteractionInProgress = serverInteractionListeners.remove(0);
                    DataHandle dataHandle = serverInteractionInProgress.createDataHandle();
                    // The wrapper is passed as its own listener, so the result comes back through
                    // dataChanged below before it reaches the caller's listener.
                    dataSource.execute(dataHandle, serverInteractionInProgress);
                }
            }
        };
        SwingThreader.callInSwingThreadLater(serverInteraction);
    }

    interface DataHandleCreator
    {
        DataHandle createDataHandle();
    }

    private class DataHandleListenerWrapper extends DataHandleListener.Adapter
                                            implements DataHandleCreator
    {
        private final DataHandleCreator dataHandleCreator;
        private final DataHandleListener realListener;
        /**
         * Kept only so that the mismatch message in dataChanged can name the handle.
         */
        private DataHandle createdHandle;

        public DataHandleListenerWrapper(DataHandleCreator dataHandleCreator,
                                         DataHandleListener realListener)
        {
            this.dataHandleCreator = dataHandleCreator;
            this.realListener = realListener;
        }

        public DataHandle createDataHandle()
        {
            this.createdHandle =  this.dataHandleCreator.createDataHandle();
            return createdHandle;
        }

        @Override
        public void dataChanged(Object data, Exception error)
        {
            // A callback from any wrapper other than the current one throws IllegalStateException
            // naming both handles. In that case the real listener is not notified and the queue
            // does not advance.
            if (this != serverInteractionInProgress)
            {
                StringBuffer illegalStateString = new StringBuffer();
                illegalStateString.append("We are executing: ").append(createdHandle);
                illegalStateString.append(";\n\nThe interaction supposedly in progress is: ");
                illegalStateString.append(serverInteractionInProgress.createdHandle);
                throw new IllegalStateException(illegalStateString.toString());
            }
            // The real listener runs while this wrapper is still marked in flight, so anything it
            // queues waits behind the marker until it is cleared.
            realListener.dataChanged(data, error);
            serverInteractionInProgress = null;
            // Scheduling the next step here is what drains the rest of the list; without it,
            // remaining entries would wait until some later queue call.
            executeServerInteraction();
        }
    }
}
