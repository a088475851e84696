/*
 * Routes call profiles whose raw data reports isCrossVM to the CrossVM flushable queue, using the
 * manage flow inherited from CallProfileManager. Constructing an instance registers it with the
 * factory.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;

public class CrossVMCPManager extends CallProfileManager {

    public CrossVMCPManager(IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory) {
        // Without a mask, finalizeCallProfile passes null to postProcessSelectedInstance.
        super(qManager, cpManagerFactory, null);
    }

    public CrossVMCPManager(IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory,
                            IDBConnectionStringMask dbConnectionStringMask) {
        super(qManager, cpManagerFactory, dbConnectionStringMask);
    }

    @Override
    protected boolean doesCallProfileMatch(ICallProfileRawData callProfileRawData) {
        return callProfileRawData.isCrossVM();
    }

    public IFlushableQueue.FlushableQueueName getQueueName() {
        return IFlushableQueue.FlushableQueueName.CrossVM;
    }
}
