/*
 * Processes the aggregation queue one object per implRun call: it blocks in dequeue, dispatches
 * the object to the algorithm at the index the object reports, then passes it to the online cache.
 * Transaction instance nodes, bare or wrapped in an AggregationUnit, go into the cache as instance
 * trees, and LWMD data goes in only for the .NET probe type. Algorithms are handed this thread,
 * whose lazily created InputBuffer they can reach through getInputBuffer.
 */
package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.externalstorage.InputBuffer;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.ec.api.IAggregateableObject;
import com.melsaro.diagnostics.ec.api.IAggregationAlgorithm;
import com.melsaro.diagnostics.ec.api.ITxnInstanceOnlineCache;
import com.melsaro.diagnostics.ec.lwmd.LWMDData;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;
import com.melsaro.diagnostics.ec.util.AggregationUnit;

public class AggregationThread extends StateRunnable {

    private InputBuffer inputBuffer;

    private final Logger logger;

    /**
     * Backend aggregation thread reads this queue
     * for data to aggregate. It dispatches data to aggregation algorithm
     * based on type of the data
     */
    private final MonitoredQueue aggregationQueue;

    /**
     * List of registered aggregation algorithms
     */

    private final IAggregationAlgorithm[] aggregationAlgorithms;

    /**
     * Set after the first unknown algorithm type is logged; later unknown types are dropped
     * silently.
     */
    private boolean loggedUnknownAggregationAlgorithm;

    private ITxnInstanceOnlineCache onlineCache;

    public AggregationThread(Logger logger, MonitoredQueue aggregationQueue,
                             IAggregationAlgorithm[] aggregationAlgorithms, ITxnInstanceOnlineCache onlineCache) {
        this.logger = logger;
        this.aggregationQueue = aggregationQueue;
        this.aggregationAlgorithms = aggregationAlgorithms;
        this.onlineCache = onlineCache;
    }

    /**
     * Every path returns true; an interrupted dequeue skips aggregation for this call.
     */
    public boolean implRun() {
        IAggregateableObject objectToAggregate = null;
        try {
            objectToAggregate = (IAggregateableObject) aggregationQueue.dequeue();
        } catch (InterruptedException ie) {
            return true;
        }
        // With no algorithm array the object still reaches the online cache below.
        if (aggregationAlgorithms != null) {
            int algorithmType = objectToAggregate.getAggregationAlgorithmType();
            // For example, with three algorithms, types 0 to 2 are dispatched, while 3 or -1 is
            // only logged once and still goes to the online cache.
            if (algorithmType >= 0 && algorithmType < aggregationAlgorithms.length) {
                aggregationAlgorithms[algorithmType].aggregate(objectToAggregate, this);
            } else if (!loggedUnknownAggregationAlgorithm) {
                //todo: move to resource manager
                logger.warning("unknown aggregation algorithm: " + algorithmType);
                loggedUnknownAggregationAlgorithm = true;
            }
        }

        onlineCacheAggregation(objectToAggregate);

        return true;
    }

    private void onlineCacheAggregation(Object objectToAggregate) {
        if (null != onlineCache) {
            TxnInstanceNode txnNode = null;
            boolean aggregateAsRU = false;

            // Unwraps the unit to its node and marks it for aggregation as a real type when
            // TxnType.isRealType accepts the unit's target type.
            if (objectToAggregate instanceof AggregationUnit) {
                AggregationUnit aggregationUnit = (AggregationUnit) objectToAggregate;
                objectToAggregate = aggregationUnit.nodeToAggregate;
                if (TxnType.isRealType(aggregationUnit.targetType)) {
                    aggregateAsRU = true;
                }
            }
            // An unwrapped object that is neither a TxnInstanceNode nor LWMDData is ignored by the
            // cache.
            if (objectToAggregate instanceof TxnInstanceNode) {
                txnNode = (TxnInstanceNode) objectToAggregate;

                if (null != txnNode) {
                    // Cached under the transaction's end time.
                    onlineCache.addInstanceTree(txnNode.txnEndTime.time, txnNode, aggregateAsRU);
                }
            } else if (objectToAggregate instanceof LWMDData) {
                LWMDData lwmdData = (LWMDData) objectToAggregate;
                // Only LWMD data whose probe type is DOTNET_PROBE_TYPE goes into the online cache;
                // all other probe types are ignored here.
                if (lwmdData.getProbe().getProbeType() == ProbeData.DOTNET_PROBE_TYPE) {
                    onlineCache.aggregateLWMD(lwmdData.getTimestamp(), lwmdData);
                }
            }
        }
    }

    /**
     * Created on the first call and the same buffer is returned afterwards.
     */
    public InputBuffer getInputBuffer() {
        if (null == inputBuffer) {
            inputBuffer = new InputBuffer();
        }
        return inputBuffer;
    }
}
