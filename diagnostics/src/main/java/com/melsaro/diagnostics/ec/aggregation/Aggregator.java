package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.AverageDurationMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.net.mediator.BucketTraceInfo;
import com.melsaro.diagnostics.common.net.mediator.TxnInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.FourIntIntTokenTable;
import com.melsaro.diagnostics.common.util.collections.SortedLinkedList;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.IAggregationAlgorithm;
import com.melsaro.diagnostics.ec.api.IAggregator;
import com.melsaro.diagnostics.ec.api.ISuperMediatorSynch;
import com.melsaro.diagnostics.ec.api.ITxnInstanceOnlineCache;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.tree.TxnAggregateNode;
import com.melsaro.diagnostics.ec.util.AggregationQueue;
import com.melsaro.diagnostics.ec.util.GlobalSymbolTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jetty.server.Request;

/**
 * Implementation of the aggregator interface. This class handles the initial
 * aggregation of bucket data and hands completed buckets to the distribution
 * queue. The gui handlers are implemented here for accessing bucket data
 * aggregated at the server. The aggregator runs two kinds of threads: -
 * Aggregation threads These pop data off the aggregationQueue, processing each
 * item according to the aggregation algorithms - Timeout thread This thread
 * moves timed out buckets to the distribution queue based on the passage of
 * time.
 */
public class Aggregator implements IAggregator {
    // =========================================================================
    // Fields
    // =========================================================================

    /**
     * Queue where data is placed when it is ready for distribution. This is
     * passed into the aggregator via its start() method.
     */
    private MonitoredQueue distributionQueue;

    /**
     * One thread per aggregation.thread.count, created in start(); shutdown() empties this list as
     * it stops them.
     */
    private List<AggregationThread> aggregationThreads;

    /**
     * This thread will run through the buckets mapped to specific times to be
     * distributed and kick off the distribution.
     */
    private BucketTimeoutThread bucketTimeoutThread;

    /**
     * This is the list of buckets that need to be timed out. This list is
     * sorted by timeout time and the bucket timeout thread waits on this list
     * for new buckets to be added to it.
     */
    private List<Bucket> bucketTimeoutList;

    /**
     * The aggregation algorithms
     */
    protected IAggregationAlgorithm[] aggregationAlgorithms;

    /* Injected Components */
    @PicoReference
    private final PropertiesUtil properties;

    /**
     * Typed as the generic table although the constructor receives the global symbol table, so
     * every name token here shares one id space.
     */
    @PicoReference
    private final SafeStringSymbolTableGen symbolTable;

    @PicoReference
    private final MonitoredQueue aggregationQueue;

    @PicoReference
    private final IURIAggregator uriAggregator;

    @PicoReference
    private final ITxnInstanceOnlineCache onlineCache;

    @PicoReference
    private final TxnInfoTable txnInfoTable;

    @PicoReference
    private final IMonitor monitor;

    private Logger logger;

    private OpalTime opalTime;

    private final AggregationMetrics metrics;

    private XMLBucketData xmlBucketData;

    // =========================================================================
    // Constructors
    // =========================================================================

    @PicoConstructor
    public Aggregator(final PropertiesUtil properties, final GlobalSymbolTable symbolTable,
            final TimeManager timeManager, final IURIAggregator uriAggregator, final TxnInfoTable txnInfoTable,
            final IMonitor monitor, final ITxnInstanceOnlineCache onlineCache, final AggregationQueue agQueue) {
        this.properties = properties;

        this.uriAggregator = uriAggregator;
        this.onlineCache = onlineCache;
        this.monitor = monitor;
        this.aggregationQueue = agQueue;
        this.symbolTable = symbolTable;
        this.txnInfoTable = txnInfoTable;

        // Kept ordered by close time so the timeout thread only ever has to look at the head; this
        // list is also the lock and wait/notify monitor shared with that thread.
        this.bucketTimeoutList = new SortedLinkedList(Bucket.BUCKET_CLOSE_COMPARATOR);
        this.metrics = new AggregationMetrics();
        this.logger = LoggerManager.getLogger("Aggregator");
        this.opalTime = timeManager.getLocalTime();

        // slot 0 (transaction aggregation) is set later via setTxnAggregationAlgorithm()
        aggregationAlgorithms = new IAggregationAlgorithm[2];
        // Slot 1 holds the LWMD algorithm; the index order matters because getTxnBucketSets() and
        // getLWMDBucketSets() read slots 0 and 1 directly.
        aggregationAlgorithms[1] = new LWMDAggregationAlgorithm(this, properties);
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    void setTxnAggregationAlgorithm(TxnAggregationAlgorithm txnAggregationAlgorithm) {
        // Metrics are registered only here, because they read the bucket sets of both algorithms
        // and slot 0 is empty until this call.
        aggregationAlgorithms[0] = txnAggregationAlgorithm;
        createMetrics();
    }

    /**
     * The distribution queue must be set before the threads are created, since BucketTimeoutThread
     * copies it in its constructor.
     */
    public void start(MonitoredQueue distributionQueue, ISuperMediatorSynch smSynch) {
        this.distributionQueue = distributionQueue;
        createThreads(smSynch);
    }

    private void createMetrics() {
        metrics.register(monitor, getTxnBucketSets(), getLWMDBucketSets());
    }

    private void createThreads(ISuperMediatorSynch smSynch) {
        int aggregationThreadCount;

        // Defaults to 2 threads; with 0 no aggregation thread and no timeout thread is started.
        aggregationThreadCount = properties.getProperty("aggregation.thread.count", 2);
        aggregationThreads = new ArrayList<AggregationThread>(aggregationThreadCount);

        for (int i = 1; i <= aggregationThreadCount; i++) {
            AggregationThread thread;

            // All threads share the same queue and algorithm array, so algorithms must tolerate
            // concurrent calls.
            thread = new AggregationThread(logger, aggregationQueue, aggregationAlgorithms, onlineCache);

            thread.start("Aggregation-Thread-" + i);
            aggregationThreads.add(thread);
        }

        // The timeout thread exists only when at least one aggregation thread does, so shutdown()
        // then finds bucketTimeoutThread null if the count was 0.
        if (aggregationThreadCount > 0) {
            bucketTimeoutThread = new BucketTimeoutThread(properties, this, smSynch);
            bucketTimeoutThread.start("Bucket-Timeout-Thread");
        }
    }

    public void shutdown() throws InterruptedException {
        // Shutdown each aggregation thread in turn.

        synchronized (aggregationThreads) {
            Iterator<AggregationThread> iter;

            iter = aggregationThreads.iterator();

            while (iter.hasNext()) {
                AggregationThread thread;

                thread = iter.next();

                // Aggregation threads are stopped before the timeout thread so buckets still being
                // filled can be timed out and distributed afterwards.
                thread.stop(true);

                // Remove the thread from the list whether or not it stopped,
                // as we want to shutdown and cannot wait indefinitely.

                iter.remove();
            }
        }

        if (bucketTimeoutThread != null) {
            bucketTimeoutThread.stop(true);
        }
    }

    /**
     * Gets the global symbol table used for all strings for caching and
     * marshalling.
     */
    public SafeStringSymbolTableGen getSymbolTable() {
        return symbolTable;
    }

    /**
     * Gets the interface for the table keeping track of transaction instances
     */
    public TxnInfoTable getTxnInfoTable() {
        return txnInfoTable;
    }

    /**
     * Gets the list of buckets ordered by close time that need to get closed
     */
    public List<Bucket> getBucketTimeoutList() {
        return bucketTimeoutList;
    }

    /**
     * Gets the time manager that can be used to create the time stamps for this
     * agent
     */
    public OpalTime getOpalTime() {
        return opalTime;
    }

    /**
     * Gets the metrics for this aggregation instance.
     */
    public IMetricProvider getMetrics() {
        return metrics;
    }

    /**
     * Gets the metric for measuring the running average duration of
     * transactions.
     */
    public AverageDurationMetric getTransactionDurationMetric() {
        return metrics.transactionDurationRunningAverage;
    }

    public MonitoredQueue getDistributionQueue() {
        return distributionQueue;
    }

    public IURIAggregator getURIAggregator() {
        return uriAggregator;
    }

    public void applyBucketTraceInfo(BucketTraceInfo info) {
        // find the bucket matching this trace info, copy the VU information
        // for each transaction to its node and mark the bucket as updated.

        logger.log(5, "Apply bucket trace info: " + info);

        synchronized (bucketTimeoutList) {
            // Bucket type indexes the transaction bucket sets and the bucket field picks the
            // instance, both as sent in the trace info.
            TxnBucketSet bucketSet = getTxnBucketSets()[info.getBucketType()];
            TxnBucket bucket = (TxnBucket) bucketSet.getBucket(info.getBucket());

            // state 1: super mediator info requested
            if (bucketTimeoutList.contains(bucket) && bucket.pendingSMState == TxnBucket.WAITING_FOR_SM) {
                // mark bucket as being updated
                bucket.pendingSMState = TxnBucket.RECEIVED_DATA;
                logger.log(5, "Apply to bucket: " + bucket);

                List txnInfoList = info.getTxnInfoList();
                Iterator i = txnInfoList.iterator();
                while (i.hasNext()) {
                    TxnInfo txnInfo = (TxnInfo) i.next();
                    logger.log(5, "Apply transaction info: " + txnInfo);

                    // find name ids of txn in txnInfo
                    int txnNameId = -1;
                    if (txnInfo.groupBy.txnName != null) {
                        txnNameId = symbolTable.getToken(txnInfo.groupBy.txnName);
                    } else {
                        logger.severe("Trying to apply transaction info without transaction name: Bucket=" + bucket + ",txnInfo=" + txnInfo);
                    }

                    int sessionId = -1;
                    if (txnInfo.groupBy.sessionName != null) {
                        sessionId = symbolTable.getToken(txnInfo.groupBy.sessionName);
                    }

                    int hostId = -1;
                    if (txnInfo.groupBy.hostName != null) {
                        hostId = symbolTable.getToken(txnInfo.groupBy.hostName);
                    }

                    int locationId = -1;
                    if (txnInfo.groupBy.locationName != null) {
                        locationId = symbolTable.getToken(txnInfo.groupBy.locationName);
                    }

                    // find txnId
                    int txnId = -1;
                    // Without a transaction name no lookup is attempted, so the entry is reported
                    // and skipped below.
                    if (txnNameId != -1) {
                        try {
                            txnId = txnInfoTable.getId(sessionId, txnNameId, hostId, locationId);
                        } catch (FourIntIntTokenTable.TableOverflowException toe) {
                            // A full table means this transaction cannot be given an id; the entry
                            // is skipped rather than failing the whole update.
                            logger.log(2, "too many unique transactions");
                            txnId = -1;
                        }
                    }

                    if (txnId == -1) {
                        logger.log(1, "Error finding transaction for " + txnInfo, new Exception());
                    } else {
                        TxnAggregateNode txnNode = bucket.getTxnNode(txnId);
                        // Aggregation threads may be updating the same node, so the VU fields are
                        // written under the node's lock.
                        synchronized (txnNode) {
                            txnNode.vuCallCount = txnInfo.callCount;
                            txnNode.vuTotalTime = txnInfo.totalTime;
                            txnNode.vuMaxTotalTime = txnInfo.maxTotalTime;
                            txnNode.vuMinTotalTime = txnInfo.minTotalTime;
                            txnNode.vuSumTimesSquared = txnInfo.sumTimesSquared;
                        }
                    }
                }

                // reset bucket timeout
                bucket.timeoutTime = System.currentTimeMillis();
                // remove and add bucket so that list gets re-sorted
                bucketTimeoutList.remove(bucket);
                // The sorted list only places elements on insertion, so changing timeoutTime needs
                // a remove and re-add.
                bucketTimeoutList.add(bucket);

            } else {
                // bucket was not found or has been distributed already
                logger.log(2, "Server closed bucket before VU data arrived.");
            }

            // decrement bucket usage count
            bucket.decrementUsageCount();

            // notify timeout thread in case timeout calculation has to happen
            bucketTimeoutList.notify();
        }

    }

    /**
     * Get the transaction time buckets, typed as TxnBucketSet (needed by
     * consumers, such as XMLBucketData).
     */

    public TxnBucketSet[] getTxnBucketSets() {
        // Slot 0 stays null until setTxnAggregationAlgorithm() is called, so calling this earlier
        // throws NullPointerException.
        return (TxnBucketSet[])aggregationAlgorithms[0].getBucketSets();
    }

    /**
     * Get the LWMD time buckets, typed as LWMDBucketSet (needed by consumers,
     * such as XMLBucketData).
     */

    public LWMDBucketSet[] getLWMDBucketSets() {
        return (LWMDBucketSet[])aggregationAlgorithms[1].getBucketSets();
    }

    public synchronized String getBucketSetListHTML(Request request) {
        // The HTML/XML helper is built lazily on first request; these methods are synchronized so
        // only one instance is ever created.
        if (null == xmlBucketData) {
            xmlBucketData = new XMLBucketData(this);
        }
        return xmlBucketData.getBucketSetListHTML(request);

    }

    public synchronized String getBucketInstanceListHTML(Request request, String bucketSet) {
        if (null == xmlBucketData) {
            xmlBucketData = new XMLBucketData(this);
        }
        return xmlBucketData.getBucketInstanceListHTML(request, bucketSet);

    }

    public synchronized String getBucketInstanceXML(String bucketSet, long bucketStartTime) {
        if (null == xmlBucketData) {
            xmlBucketData = new XMLBucketData(this);
        }
        return xmlBucketData.getBucketInstanceXML(bucketSet, bucketStartTime);

    }
}
