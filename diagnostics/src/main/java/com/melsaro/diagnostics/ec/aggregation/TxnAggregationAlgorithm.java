package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.calc.MinMaxSum;
import com.melsaro.diagnostics.common.data.bucket.BucketSet;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.IAggregationAlgorithm;
import com.melsaro.diagnostics.ec.api.IAggregator;
import com.melsaro.diagnostics.ec.api.IDebugFragmentNode;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.api.ISuperMediatorSynch;
import com.melsaro.diagnostics.ec.api.ITxnNode;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.correlation.CorrelationMetrics;
import com.melsaro.diagnostics.ec.tree.DebugFragmentAggregateNode;
import com.melsaro.diagnostics.ec.tree.FragmentAggregateNode;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.ProbeNode;
import com.melsaro.diagnostics.ec.tree.RollupProbeNode;
import com.melsaro.diagnostics.ec.tree.RollupTxnAggregateNode;
import com.melsaro.diagnostics.ec.tree.TxnAggregateNode;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;
import com.melsaro.diagnostics.ec.tree.TxnNode;
import com.melsaro.diagnostics.ec.util.AggregationUnit;

import java.util.Iterator;

/**
 * Our default algorithm for txn aggregation. 
 * 
 * @dsc.logger.name "Aggregator"
 */
public class TxnAggregationAlgorithm implements IAggregationAlgorithm
{
    private final static boolean DUMP_STATISTICS = false;
    
    private final static boolean DUMP_FRAGMENTS = false;
    
    @PicoReference
    private final PropertiesUtil properties;
    
    @PicoReference
    private TxnInfoTable txnInfoTable;
    
    @PicoReference
    private final ApplicationProfiler appProfiler;

    @PicoReference
    private final IURIAggregator uriAggregator;

    @PicoReference
    private final ISuperMediatorSynch smSynch;
    
    
    private Logger logger;
    private SafeStringSymbolTableGen symbolTable;
    private TxnBucketSet[] bucketSets;
    private AggregationMetrics metrics;
    private MonitoredQueue distributionQueue;
    private final CorrelationMetrics correlationMetrics;

    private final boolean countCalleeFragmentInTxnTime;
    private final boolean doRecursionFolding;

    @PicoConstructor
    public TxnAggregationAlgorithm(IAggregator aggregator,
                                      PropertiesUtil properties,
                                      CorrelationMetrics correlationMetrics,
                                      IURIAggregator uriAggregator,
                                      ISuperMediatorSynch smSynch)
    {
        this(aggregator, properties, correlationMetrics, uriAggregator, null, smSynch);
    }

    @PicoConstructor
    public TxnAggregationAlgorithm(IAggregator aggregator,
                                      PropertiesUtil properties,
                                      CorrelationMetrics correlationMetrics,
                                      IURIAggregator uriAggregator,
                                      ApplicationProfiler appProfiler,
                                      ISuperMediatorSynch smSynch)
    {
        this.properties = properties;
        this.appProfiler = appProfiler;
        this.smSynch = smSynch;
        this.uriAggregator = uriAggregator;
        
        logger = LoggerManager.getLogger("Aggregator");

        // Both flags are read once, at construction, and default to false.
        countCalleeFragmentInTxnTime =  properties.getProperty("com.melsaro.opal.mediator." +
                "aggregation.TxnAggregationAlgorithm.countCalleeFragmentInTxnTime", false);

        doRecursionFolding = properties.getProperty("aggregation.recursion_folding", false);
        
        this.correlationMetrics = correlationMetrics;
                
        /*
         * get the various singletons 
         */
        symbolTable = aggregator.getSymbolTable();
        txnInfoTable = aggregator.getTxnInfoTable();
        metrics = (AggregationMetrics)aggregator.getMetrics();
        distributionQueue = aggregator.getDistributionQueue();
        /*
         * Setup the buckets
         */
        bucketSets = new TxnBucketSet[TxnType.getTxnTypeCount()];
        // There is one bucket set per txn type, indexed by type number. getBucket relies on that
        // index.
        for (int i = bucketSets.length - 1; i >= 0; i--) {
            bucketSets[i] = new TxnBucketSet(properties, aggregator.getBucketTimeoutList(), i, aggregator.getOpalTime());
        }
        // let the aggregator know about this algorithm
        if (aggregator instanceof Aggregator) {
            ((Aggregator)aggregator).setTxnAggregationAlgorithm(this);
        }
        dumpFragmentStatisticsHeader();
    }
    
    /**
     * access the bucket sets
     *
     * <br>Implementation: Returns the value of the {@link #bucketSets bucketSets} field.</br>
     *
     * @return the value of the {@link #bucketSets bucketSets} field.
     */
    public BucketSet[] getBucketSets()
    {
        return bucketSets;
    }
    
    /**
     * returns the bucket of the given type for the given time
     * 
     * @param bucketType the type of bucket we are getting
     * @param time the time of the bucket you're looking for
     * 
     * @return the found bucket, or a dummy bucket if there is no bucket set for this type
     */
    private TxnBucket getBucket(int bucketType, OpalTimestamp time)
    {
        TxnBucketSet bucketSet = bucketSets[bucketType];
        TxnBucket bucket;
        
        /*
         * If there is no bucket set for this type, create a dummy bucket
         * so the code is consistent downstream
         */
        if (null == bucketSet) {
            // The dummy bucket has no bucket set, a timestamp of (-1, -1) and -1 bounds, so
            // callers can treat every type the same way. Because its bucket set is null,
            // txnAggregation later puts it straight onto the distribution queue.
            bucket = new TxnBucket(null, bucketType, new OpalTimestamp(-1, -1), -1l, -1l, properties);
            // This balances the decrementUsageCount in txnAggregation's finally block. Without it,
            // the dummy bucket's usage count would go below its starting value.
            bucket.incrementUsageCount();
        } else {
            bucket = (TxnBucket)bucketSet.getBucket(time);
        }
        
        return bucket;
    }

    /**
     * Checks whether a probe may be aggregated into the given bucket type.
     *
     * @param probeInfo The ProbeInfo to check.
     * @param targetBucketType The bucketType we want to aggregate this txn into.
     * @return true if the probe type matches the bucket type.
     */
    private boolean doesProbeTypeMatchBucketType(ProbeInfo probeInfo, int targetBucketType)
    {
        boolean ret = true;
        // This rule keeps probes with and without a run id apart. Probes without a run id are
        // refused for LR_OFFLINE_TYPE and LR_OFFLINE_SR_TYPE. Probes with a run id are refused
        // for TZ_VU_TYPE and TZ_RU_TYPE. Every other type accepts both.
        if (null == probeInfo.currentState().runId) {
            if (TxnType.isLROfflineType(targetBucketType)) {
                ret = false;
            }
        } else {
            if (TxnType.isTZType(targetBucketType)) {
                ret = false;
            }
        }
        
        return ret;
    }
    
    public void aggregate(Object objectToAggregate, Object context)
    {
        int targetBucketType;
        int txnId;
        ITxnNode sourceTxn;
        AggregationThread thread = (AggregationThread) context;
        
        /*
         * An aggregation unit carries its own target bucket type
         */
        if (objectToAggregate instanceof AggregationUnit) {
            AggregationUnit aggregationUnit = (AggregationUnit)objectToAggregate;
                    
            sourceTxn = aggregationUnit.nodeToAggregate;
            targetBucketType = aggregationUnit.targetType;
        } else {
            sourceTxn = (TxnNode)objectToAggregate;
            targetBucketType = sourceTxn.getTxnType();
        }

        if (null != this.appProfiler) {
            this.appProfiler.txnAggregation(sourceTxn,
                                            this.symbolTable,
                                            txnInfoTable);       
        }
               
        txnId = sourceTxn.getTxnId();

        /*
         * Real types are aggregated under txn id -1.
         */
        if (TxnType.isRealType(targetBucketType)) {
            txnId = -1;
        }

        txnAggregation(sourceTxn, targetBucketType, txnId, thread);
    }
    
    /**
     * aggregates the probes of a txn into its target bucket.
     * 
     * @param sourceTxn the txn the aggregate node data comes from
     * @param targetBucketType the bucket type we're aggregating this node into.
     * @param txnId the txnId we're using when setting up the data. 
     *              can be -1 if you're setting up a single txn tree.
     */
    private void txnAggregation(ITxnNode sourceTxn, int targetBucketType, int txnId,
                                    AggregationThread thread)
    {
        Iterator probeIterator;
        TxnBucket bucket = null;
        TxnAggregateNode targetTxn = null;
        int fragmentTxnLatency = 0;
        ProbeInfo probeInfo;
        ProbeNode probeNode;
        ProbeNode targetProbe;
        
        probeIterator = sourceTxn.childIterator();
        // A txn end time of 0 means there is no end time, and the end time is what picks the
        // bucket. Such data is dropped, and the warning is rate limited through InfrequentLogger.
        if (0 == sourceTxn.getTxnEndTime().time) {
            // data without an end time has no bucket to go to, so it is not aggregated
            InfrequentLogger.getInfrequentLogger(logger, "no txn end time", null, Long.MAX_VALUE).warning("refusing to aggregate data with no end time");
        } else {
            try {
                while (probeIterator.hasNext()) {
                    probeNode = (ProbeNode)probeIterator.next();
                    /*
                     *  proceed if this probe type matches the targetBucketType we aggregate into.
                     */
                    if (doesProbeTypeMatchBucketType(probeNode.getProbeInfo(), targetBucketType) ) {
                        probeInfo = probeNode.getProbeInfo();

                        String runId = probeNode.getProbeInfo().currentState().runId;
                        
                        // discard probes whose run id is unspecified
                        if ( null == runId || ! GroupBy.UNSPECIFIED_RUN.equals(runId)) {
                            // The bucket and target txn are looked up lazily, on the first probe
                            // that qualifies, and at most once per call. So a txn with no
                            // qualifying probes takes no bucket, takes no usage count and enqueues
                            // nothing.
                            if (null == bucket) {
                                bucket = getBucket(targetBucketType, sourceTxn.getTxnEndTime());
                                targetTxn = bucket.getTxnNode(txnId);
                            } 
                            
                            // A rollup target takes the whole probe at once. In that case
                            // fragmentTxnLatency stays 0 for this probe.
                            if (targetTxn instanceof RollupTxnAggregateNode) {
                                ((RollupTxnAggregateNode) targetTxn).aggregate(probeNode);
                            } else {
                                targetProbe = targetTxn.getProbeNode(probeInfo, targetBucketType);
                                fragmentTxnLatency += probeAggregation(probeNode, thread, targetProbe, bucket, targetBucketType);
                            }
                        }
                    }
                }
                
                /*
                 * In this method we're going to fill in the standard deviation for the rollup and update txn's time
                 */
                if (null != targetTxn) {
                    updateTargetTxn(targetTxn, sourceTxn, fragmentTxnLatency, bucket);
                }
            } catch (MinMaxSum.OverflowException ofe) {
                logger.severe("aggregation overflow", ofe); 
            } finally {
                // Each bucket fetched through getBucket is handed back here exactly once, even
                // when aggregation throws. The dummy bucket gets the same treatment, since it was
                // given one usage count when it was created.
                if (null != bucket) {
                    bucket.decrementUsageCount();
                }
            }
            
  
            if (null != bucket) {
                if (smSynch != null) {
                    if (sourceTxn instanceof TxnInstanceNode
                        && bucket instanceof TxnBucket
                        && TxnType.isFirstLevelVUType(bucket.txnType)) {
                        // The supermediator is notified only for instance nodes going into
                        // first-level VU bucket types. It receives the summed fragment latency.
                        smSynch.notifyInstanceAggregated((TxnInstanceNode)sourceTxn,
                                                         bucket,
                                                         fragmentTxnLatency);
                    }
                }

                // Only buckets without a bucket set, such as the dummy bucket, are enqueued
                // straight away from here.
                if (null == bucket.getBucketSet()) {
                    distributionQueue.enqueue(bucket);
                }
            }
        }
    }

    /**
     * Updates the standard deviation and the VU timings of the target txn.
     *
     * @param targetTxn the txn aggregated into
     * @param sourceTxn the txn the data comes from
     * @param fragmentTxnLatency the summed fragment latency of the source txn
     * @param bucket the target bucket
     * @throws MinMaxSum.OverflowException
     */
    private void updateTargetTxn(TxnAggregateNode targetTxn, ITxnNode sourceTxn, int fragmentTxnLatency, TxnBucket bucket) throws MinMaxSum.OverflowException
    {
        // Several aggregation threads can update the same target txn, so stdDev and the VU fields
        // are changed under its lock.
        synchronized(targetTxn) {
            if( sourceTxn instanceof TxnAggregateNode) {
                TxnAggregateNode aggrNode = (TxnAggregateNode)sourceTxn;
                targetTxn.stdDev.addSamples(aggrNode.stdDev);
                // A vuCallCount of -1 means there is no VU data yet. When the first real sample
                // arrives, the target's three VU fields are reset from that state to 0 so that the
                // sums start correctly. For example, a target at -1 that receives a source with
                // count 3 and time 120 ends up with count 3 and time 120.
                if(aggrNode.vuCallCount != -1L) {
                    if(targetTxn.vuCallCount == -1L) {
                        targetTxn.vuCallCount = 0;
                        targetTxn.vuTotalTime = 0;
                        targetTxn.vuMaxTotalTime = 0;
                    }
                    targetTxn.vuCallCount += aggrNode.vuCallCount;
                    targetTxn.vuTotalTime += aggrNode.vuTotalTime;
                    if(aggrNode.vuMaxTotalTime > targetTxn.vuMaxTotalTime) {
                        targetTxn.vuMaxTotalTime = aggrNode.vuMaxTotalTime; 
                    }
                }
            } else {
                targetTxn.stdDev.addSample(fragmentTxnLatency);
                if (TxnType.isFirstLevelVUType(bucket.getTxnType())) {
                    // This duration runs from the instance's creation to now, measured in
                    // wall-clock milliseconds, so it includes any time spent queued before
                    // aggregation. It assumes that a first-level VU type is only reached with a
                    // TxnInstanceNode as the source.
                    long txnDuration = System.currentTimeMillis() - ((TxnInstanceNode)sourceTxn).createTime;
                    metrics.totalTxnDurationMetric.increment(txnDuration);
                    metrics.totalDoneTxnMetric.increment(1);
                    // One completed txn is taken out of the running average of in-flight txns.
                    metrics.transactionDurationRunningAverage.adjust(-1);
                }
            }
        }
    }

    /**
     * Aggregates the fragments of a probe into the target probe.
     *
     * @param probeNode the source probe
     * @param thread the aggregation thread
     * @param targetProbe the probe aggregated into
     * @param bucket the target bucket
     * @param targetBucketType the bucket type we're aggregating into
     * @return the fragment latency counted into the txn time
     * @throws MinMaxSum.OverflowException
     */
    private int probeAggregation(ProbeNode probeNode, AggregationThread thread, ProbeNode targetProbe,
            TxnBucket bucket, int targetBucketType) throws MinMaxSum.OverflowException
    {
        int fragmentTxnLatency = 0;
        FragmentAggregateNode targetFragment;
        IFragmentNode sourceFragment;
        Iterator fragmentIterator = probeNode.childIterator();
        while (fragmentIterator.hasNext()) {
            INode node = (INode)fragmentIterator.next();
            if (!(node instanceof IFragmentNode)) {
                // Only fragment nodes may sit directly under a probe. Any other child stops
                // aggregation of this txn with an exception.
                throw new UnsupportedOperationException("illegal tree structure, " + node.getClass().getName() + " nodes aren't allowed where fragments are expected");
            }
            
            sourceFragment = (IFragmentNode)node;
            // resolve the fragment name token of instance nodes
            if (sourceFragment instanceof FragmentInstanceNode) {
                String fragmentName = ((FragmentInstanceNode)sourceFragment).getFragmentName(probeNode.getProbeInfo().symbolTable, uriAggregator);
                ((FragmentInstanceNode) sourceFragment).setFragmentNameId(symbolTable.getToken(fragmentName));
            }
            logger.debug("Probe: " + probeNode.getProbeInfo().getProbeName() + ", aggregating fragment: " + sourceFragment.hashCode());
            dumpFragmentStatistics(sourceFragment);

            int fragmentNameId = sourceFragment.getFragmentNameId();

            //calling synchronized to avoid rollup target probe data structure corruption.
            synchronized (targetProbe) {
                if (targetProbe instanceof RollupProbeNode && 
                        sourceFragment instanceof FragmentAggregateNode) {
                    ((RollupProbeNode) targetProbe).aggregate((FragmentAggregateNode) sourceFragment);
                } else {
                    targetFragment = (FragmentAggregateNode) targetProbe.getFragmentAggregateNode(fragmentNameId);

                    // On first sight of a fragment name in this probe, a target fragment is
                    // created, its URI and aggregation token are set, and it is counted once in
                    // the bucket's fragmentCounter. A debug source fragment produces a debug
                    // aggregate instead.
                    if ( null == targetFragment ) {
                        if (!(sourceFragment instanceof IDebugFragmentNode)) {
                            targetFragment = new FragmentAggregateNode(fragmentNameId);
                        } else {
                            IDebugFragmentNode debugNode = (IDebugFragmentNode)sourceFragment;
                            targetFragment = new DebugFragmentAggregateNode(fragmentNameId,
                                                                     debugNode.getBeginSmokeTestEvent(),
                                                                     targetProbe.getProbeInfo(),
                                                                     symbolTable,
                                                                     txnInfoTable);
                        }
                        setTargetFragmentURIToken(sourceFragment, probeNode, targetFragment);
                        targetFragment.setAggregationToken(sourceFragment.getAggregationToken());
                        targetProbe.addChild(fragmentNameId, targetFragment);

                        // maintain count of fragments
                        bucket.fragmentCounter.increment(1);
                    }
                    
                    targetFragment.aggregate(bucket, sourceFragment, bucket.nodeCounter, doRecursionFolding);
                    if (sourceFragment instanceof FragmentInstanceNode)
                    {
                        int fragmentLatency = (int) ((FragmentInstanceNode)sourceFragment).getLatency();
                        targetFragment.latency.addSample(fragmentLatency);
                        // By default, the latency of remote (callee) fragments is left out of the
                        // txn time, so a call is not counted twice. The
                        // countCalleeFragmentInTxnTime property puts it back in.
                        if (countCalleeFragmentInTxnTime || !((FragmentInstanceNode)sourceFragment).isRemoteFragment()) {
                            fragmentTxnLatency += fragmentLatency;
                        }
                    } else {
                        // An aggregate source adds its whole latency sum to the txn time, with no
                        // remote check. That check is only applied to instances.
                        fragmentTxnLatency += ((FragmentAggregateNode)sourceFragment).latency.sum();
                        targetFragment.latency.addSamples(((FragmentAggregateNode)sourceFragment).latency);
                    }
                  
                    if (null != this.metrics) {
                        metrics.maxNodesInFragment.sampleValue(targetFragment.getNodeCount().longValue());
                        /*
                         * only when the bucket belongs to a bucket set
                         */
                        if (null != bucket.getBucketSet()) {
                            ((TxnBucketSet)bucket.getBucketSet()).maxNodesInFragment.sampleValue(targetFragment.getNodeCount().longValue());
                        }
                    }
                }
            }
            if (null != correlationMetrics && 
                    sourceFragment instanceof FragmentInstanceNode && 
                    (TxnType.SUMMARY_RU_TYPE == targetBucketType || TxnType.SUMMARY_VU_TYPE == targetBucketType)) {
                correlationMetrics.fragmentInAggregation(probeNode, (FragmentInstanceNode)sourceFragment);
            }
        }
        return fragmentTxnLatency;
    }

    /**
     * Sets the URI token of the target fragment from the source fragment.
     *
     * @param sourceFragment the fragment the data comes from
     * @param probeNode the source probe
     * @param targetFragment the fragment aggregated into
     */
    private void setTargetFragmentURIToken(IFragmentNode sourceFragment, ProbeNode probeNode, 
            FragmentAggregateNode targetFragment)
    {
        // set the derived values
        if (sourceFragment instanceof FragmentInstanceNode) {
            String uri = ((FragmentInstanceNode)sourceFragment).getURI(probeNode.getProbeInfo().symbolTable, uriAggregator);
            int uriToken;
            if (null != uri) {
                uriToken = symbolTable.getToken(uri);
            } else {
                // A fragment with no URI gets the token -1.
                uriToken = -1;
            }
            targetFragment.setURIToken(uriToken);
        } else {
            targetFragment.copyURIToken((FragmentAggregateNode)sourceFragment);
        }
    }
    
    /**
     * hook for dumping the fragment statistics header; does nothing
     */
    public void dumpFragmentStatisticsHeader()
    {
    }
    
    /**
     * hook for tracing the fragment statistics; does nothing
     * 
     * @param fragment   the fragment to trace
     */
    public void dumpFragmentStatistics(IFragmentNode fragment)
    {
    }
}
