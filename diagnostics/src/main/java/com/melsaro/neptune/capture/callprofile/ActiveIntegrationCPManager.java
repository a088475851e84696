/*
 * Routes call profiles whose raw data reports isSynthetic to the ActiveIntegration flushable
 * queue. Filtering, finalizing and enqueuing are inherited from CallProfileManager. Constructing
 * an instance registers it with the given factory under that queue name.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;

public class ActiveIntegrationCPManager extends CallProfileManager {

    public ActiveIntegrationCPManager(IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory) {
        // No connection-string mask is given here, so finalizeCallProfile passes null to
        // postProcessSelectedInstance.
        super(qManager, cpManagerFactory, null);
    }

    public ActiveIntegrationCPManager(IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory,
                                      IDBConnectionStringMask dbConnectionStringMask) {
        super(qManager, cpManagerFactory, dbConnectionStringMask);
    }

    @Override
    protected boolean doesCallProfileMatch(ICallProfileRawData callProfileRawData) {
        return callProfileRawData.isSynthetic();
    }

    /**
     * The superclass constructor calls this during registration, so it has to keep returning a
     * constant.
     */
    public IFlushableQueue.FlushableQueueName getQueueName() {
        return IFlushableQueue.FlushableQueueName.ActiveIntegration;
    }
}
