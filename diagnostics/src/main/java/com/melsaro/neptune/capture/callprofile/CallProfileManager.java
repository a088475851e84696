/*
 * Base for managers that each feed one flushable queue. manage skips raw data already marked as
 * sent and raw data that the subclass's doesCallProfileMatch rejects. It then stamps the tree with
 * the time adjustment, the optional connection-string mask, the probe's long hash and its host
 * name, and adds the tree to the queue for this queue name and probe id. The data is marked as
 * sent only when add returns more than zero, so a refused add leaves it open for a later call. The
 * sent flag lives on the raw data, so the first manager that enqueues it makes the others skip it.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;
import com.melsaro.diagnostics.probe.ProbeId;

public abstract class CallProfileManager extends AbstractModuleObject implements ICallProfileManager {
    IFlushableQueueManager qManager;
    IDBConnectionStringMask dbConnectionStringMask;

    public CallProfileManager(IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory, IDBConnectionStringMask dbConnectionStringMask) {
        this.qManager = qManager;
        this.dbConnectionStringMask = dbConnectionStringMask;
        // register calls getQueueName on this before any subclass fields are set, so subclasses
        // must return a constant there.
        cpManagerFactory.register(this);
    }

    protected abstract boolean doesCallProfileMatch(ICallProfileRawData callProfileRawData);

    public void manage(ICallProfileRawData callProfileRawData, long timeAdjustment, ProbeId probeId) {
        if (callProfileRawData.isMarkedAsSent()) {
            return;
        }

        if (!doesCallProfileMatch(callProfileRawData)) {
            return;
        }

        InstanceTreeNode callProfile = callProfileRawData.getTree();
        finalizeCallProfile(callProfile, timeAdjustment, probeId.getLongHash(), probeId.getHostName());

        int added = qManager.getFlushableQueue(getQueueName(), probeId.getId()).add(callProfile);
        if (added > 0) {
            callProfileRawData.markAsSent();
        }
    }

    protected void finalizeCallProfile(InstanceTreeNode callProfile, long timeAdjustment, long probeId, String hostName) {
        callProfile.postProcessSelectedInstance(timeAdjustment, dbConnectionStringMask);
        callProfile.setProbeId(probeId);
        callProfile.setHostName(hostName);
    }
}
