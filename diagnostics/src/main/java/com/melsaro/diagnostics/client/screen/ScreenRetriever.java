/*
 * Starts an asynchronous fetch of the signed-in user's screen definitions when constructed, and
 * hands the result to the ScreenFactory when it arrives. The request is built from the session's
 * user and customer names and passed to the data source together with a one-shot listener. The
 * listener's callback populates the factory and then clears the listener field. isQueryComplete
 * reads that field to tell whether the callback has run.
 */
package com.melsaro.diagnostics.client.screen;

import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.GetScreensDataHandle;
import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.util.Set;

/**
 * The purpose of this class is to serve as the mechanism by which the ScreenFactory is initialized.
 */
class ScreenRetriever
{
    private       ScreenFactory             screenFactory;
    private final DataSource                dataSource;
    private       DataHandleListener<Set<ScreenData>> screenRetrievalListener;

    public ScreenRetriever(ScreenFactory screenFactory,
                          DataSource    dataSource,
                          SessionData   sessionData)
    {
        this.screenFactory = screenFactory;

        // get a dataHandle for retrieving the screens & screen config data
        DataHandleFactory dataHandleFactory = dataSource.getDataHandleFactory();
        GetScreensDataHandle screenGetterHandle = dataHandleFactory.createGetScreensDataHandle(sessionData.getUserName(),
                                                                                               sessionData.getCustomerName(),
                                                                                               null);

        // create the screen retrieval listener and execute it
        screenRetrievalListener = createScreenRetrievalListener();
        this.dataSource = dataSource;
        // The listener field is assigned before this call, so even a callback that runs inside
        // execute clears it afterwards, and isQueryComplete then reports true.
        dataSource.execute(screenGetterHandle, screenRetrievalListener);
    }

    public boolean isQueryComplete()
    {
        // Becomes true once the callback has run, whether or not it succeeded. Completion
        // therefore does not mean that screens were created.
        return (null == screenRetrievalListener);
    }

    private DataHandleListener<Set<ScreenData>> createScreenRetrievalListener()
    {
        // On error the factory is left untouched, but the reference is still dropped, so the query
        // counts as finished either way.
        DataHandleListener<Set<ScreenData>> listener = new DataHandleListener.Adapter<Set<ScreenData>>() {
            @Override
            public void dataChanged(Set<ScreenData> data, Exception error)
            {
                // initialize the ScreenFactory
                if (null == error)
                    screenFactory.createScreens(data);

                // release our reference to the Listener
                screenRetrievalListener = null;
            }
        };
        return listener;
    }
}
