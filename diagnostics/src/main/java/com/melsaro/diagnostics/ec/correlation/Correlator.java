/*
 * Wires the correlation module together. The constructor stores shared services, starts the
 * transaction manager when one is given and then the fragment manager, and registers the
 * correlator metrics with the monitor. Each probe that connects gets its own ProbeCorrelator built
 * from those shared services. The caller receives that correlator's task to process the probe's
 * incoming data blocks. shutdown lets queued correlation work finish and stops the timeout
 * threads.
 */
package com.melsaro.diagnostics.ec.correlation;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.capture.IFragmentRuleDepot;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;
import com.melsaro.diagnostics.common.net.mediator.IIncomingEventStream;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.ICorrelator;
import com.melsaro.diagnostics.ec.api.IDataBlockProcessor;
import com.melsaro.diagnostics.ec.api.IFragmentInstanceListener;
import com.melsaro.diagnostics.ec.api.IRemoteTokenCorrelator;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.util.AggregationQueue;
import com.melsaro.diagnostics.ec.util.GlobalSymbolTable;

/**
 * The Correlator module.
 *  
 */
public class Correlator implements ICorrelator
{

    /**
     * Variant without a transaction manager: it forwards null, so no transaction manager is
     * started or stopped.
     */
    @PicoConstructor
    public Correlator(PropertiesUtil properties,
            TimeManager timeManager, 
            FragmentManager fragmentManager,
            IMonitor monitor,
            IFragmentInstanceListener externalStorageManager,
            CorrelationMetrics correlationMetrics,
            AggregationQueue aggregationQueue,
            RemoteTokenCorrelator remoteTokenCorrelator,
            GlobalSymbolTable globalSymbolTable,
            TxnInfoTable txnInfoTable,
            CorrelationExecutor correlationExecutor,
            IFragmentRuleDepot ruleDepot,
            IURIAggregator uriAggregator,
            IFlushableQueueManager queueManager)
    {
        this(properties, timeManager, null, fragmentManager, monitor, externalStorageManager, 
                correlationMetrics, aggregationQueue, remoteTokenCorrelator, globalSymbolTable, 
                txnInfoTable, correlationExecutor, ruleDepot, uriAggregator, queueManager);
    }

    /**
     * Metrics are registered last, still inside the constructor, so the monitor is stored before
     * any addProbe call and every probe gets its per-probe metrics registered.
     */
    @PicoConstructor
    public Correlator(PropertiesUtil properties,
            TimeManager timeManager,
            TxnManager txnManager,
            FragmentManager fragmentManager,
            IMonitor monitor,
            IFragmentInstanceListener externalStorageManager,
            CorrelationMetrics correlationMetrics,
            AggregationQueue aggregationQueue,
            RemoteTokenCorrelator remoteTokenCorrelator,
            GlobalSymbolTable globalSymbolTable,
            TxnInfoTable txnInfoTable,
            CorrelationExecutor correlationExecutor,
            IFragmentRuleDepot ruleDepot,
            IURIAggregator uriAggregator,
            IFlushableQueueManager queueManager)
    {
        this.properties = properties;
        this.externalStorageManager = externalStorageManager;
        this.timeManager = timeManager;
        this.txnManager = txnManager;
        this.fragmentManager = fragmentManager;
        this.correlationMetrics = correlationMetrics;
        this.aggregationQueue = aggregationQueue;
        this.globalSymbolTable = globalSymbolTable;
        this.txnInfoTable = txnInfoTable;
        this.correlationExecutor = correlationExecutor;
        this.fragmentRuleDepot = ruleDepot;
        this.uriAggregator = uriAggregator;
        this.queueManager = queueManager;
        
        logger = LoggerManager.getLogger("Correlation");
        
        this.remoteTokenCorrelator = remoteTokenCorrelator;
        // txnManager is optional; each use of it in this class sits behind a null check like this
        // one.
        if(txnManager != null)
        {
            txnManager.start(correlationExecutor);
        }
        // The fragment manager receives the same queue, symbol table, transaction table and
        // metrics that each ProbeCorrelator is later given.
        fragmentManager.start(aggregationQueue, globalSymbolTable, txnInfoTable,
            correlationMetrics);

        correlationMetrics.registerMetrics(monitor);
    }

    /**
     * The executor discards tasks submitted from now on but still runs those already queued, and
     * this call returns without waiting for them. The timeout threads are then stopped, the
     * transaction one only when a manager exists.
     */
    public void shutdown() throws InterruptedException
    {
        correlationExecutor.shutdownAfterProcessingCurrentlyQueuedTasks();
        if(txnManager != null)
        {
            txnManager.stopTxnTimeoutThread(true);
        }
        fragmentManager.stopFragmentTimeoutThread(true);
    }

    /**
     * Builds one ProbeCorrelator per probe; the Correlator keeps no reference to it, so the
     * returned task is the only handle the caller gets.
     */
    public IDataBlockProcessor addProbe(ProbeInfo probe,
            IIncomingEventStream channel)
    {
        ProbeCorrelator probeCorrelator = new ProbeCorrelator(properties, probe,
            aggregationQueue, correlationMetrics, correlationExecutor, channel,
            fragmentManager, globalSymbolTable, txnInfoTable, timeManager,
            externalStorageManager, remoteTokenCorrelator, fragmentRuleDepot, uriAggregator,
            queueManager);

        // Because the monitor was stored in the constructor, this also registers the probe's own
        // metrics.
        correlationMetrics.addProbe(probe, channel);

        return probeCorrelator.getCorrelationTask();
    }

    /**
     * Declared as PooledExecutor although a CorrelationExecutor is passed in; apart from shutdown
     * it is only handed on to the managers and probe correlators.
     */
    @PicoReference private final PooledExecutor correlationExecutor;
    @PicoReference private final SafeStringSymbolTableGen globalSymbolTable;
    @PicoReference private final TxnInfoTable txnInfoTable;
    @PicoReference public final RemoteTokenCorrelator remoteTokenCorrelator;
    @PicoReference private final TimeManager timeManager;
    @PicoReference private final FragmentManager fragmentManager;
    @PicoReference private final IFragmentInstanceListener externalStorageManager;
    @PicoReference private final CorrelationMetrics correlationMetrics;
    @PicoReference private final TxnManager txnManager;
    /**
     * The AggregationQueue argument is assigned here, so it must be a MonitoredQueue.
     */
    @PicoReference private final MonitoredQueue aggregationQueue;
    @PicoReference private final IFragmentRuleDepot fragmentRuleDepot;
    @PicoReference private final IURIAggregator uriAggregator;
    @PicoReference private final PropertiesUtil properties;
    /**
     * It is only passed on to each ProbeCorrelator.
     */
    private final IFlushableQueueManager queueManager;
    protected final Logger logger;

    /**
     * Returns the same object as the public remoteTokenCorrelator field, typed as the interface.
     */
    public IRemoteTokenCorrelator getTokenCorrelator()
    {
        return remoteTokenCorrelator;
    }

}
