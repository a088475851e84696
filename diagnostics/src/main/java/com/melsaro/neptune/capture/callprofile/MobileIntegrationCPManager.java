/*
 * Routes call profiles that are colored by mobile and have an HTTP response code of 500 or higher
 * to the MobileIntegration queue. A cross-VM profile is always excluded, so it can reach only the
 * CrossVM manager.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;

public class MobileIntegrationCPManager extends CallProfileManager {

    public MobileIntegrationCPManager(IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory) {
        super(qManager, cpManagerFactory, null);
    }

    public MobileIntegrationCPManager(IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory,
                                      IDBConnectionStringMask dbConnectionStringMask) {
        super(qManager, cpManagerFactory, dbConnectionStringMask);
    }

    @Override
    protected boolean doesCallProfileMatch(ICallProfileRawData callProfileRawData) {
        if (callProfileRawData.isCrossVM()) {
            return false;    // If the flow already went through cross_vm - we can send it only for 'cross-vm' queue
        }
        // For example, a mobile-colored profile with code 503 matches, but one with code 404 does
        // not, and neither does a non-mobile profile with code 500.
        return callProfileRawData.isColoredByMobile() && callProfileRawData.getHttpResponseCode() >= 500;
    }

    public IFlushableQueue.FlushableQueueName getQueueName() {
        return IFlushableQueue.FlushableQueueName.MobileIntegration;
    }
}
