/*
 * Correlates the caller side and the callee side of remote calls through a shared byte-array token
 * kept in a bounded most-recently-used map. The caller side (updateToken) stores finished
 * correlation data, or a NeedsCorrelation placeholder when its own fragment is still waiting on a
 * remote parent, and chains that placeholder under the parent's need. The callee side
 * (updateFragmentNode) either registers a placeholder or, if the caller's data is already present,
 * applies it at once and drops the map entry. Caller data that arrives for a waiting callee is
 * queued on CorrelationTask, which runs on the correlation executor, takes the callee's tree lock,
 * applies the data and passes it down to chained child needs. Dynamic properties set the map size,
 * the age limit and debug logging, and TokenMapMonitor ages stale entries off the map and counts
 * how many it removed.
 */
package com.melsaro.diagnostics.ec.correlation;

import EDU.oswego.cs.dl.util.concurrent.Executor;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.api.InstrumentationPoint;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.logging.simple.StdoutLogger;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MapMetric;
import com.melsaro.diagnostics.common.net.probeinfo.IProbeInfo;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.DynamicScheduledTask;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.collections.ByteArrayMRUHashMap;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;
import com.melsaro.diagnostics.ec.api.IRemoteCorrelationData;
import com.melsaro.diagnostics.ec.api.IRemoteTokenCorrelator;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.RemoteCorrelationData;
import com.melsaro.diagnostics.ec.tree.RemoteMethodInstanceNode;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of IRemoteTokenCorrelator that correlates caller-side and
 * callee-side fragments by their remote correlation tokens.
 * 
 * This implementation is thread-safe.
 */
public class RemoteTokenCorrelator implements MRUHashMap.IMRUMessage<byte[],IRemoteCorrelationData>, IRemoteTokenCorrelator, DynamicPropertiesUtil.Listener {

    /**
     * Map capacity used until the property named by MAX_SZ_PROP supplies another value.
     */
    private static int MAX_TOKEN_MAP_SIZE_DEFAULT = 10000;
    /**
     * Static and volatile because propertiesChanged writes it while CorrelationTask.run reads it
     * on the executor thread and applies it through setMaxSize.
     */
    private static volatile int maxTokenMapSize = MAX_TOKEN_MAP_SIZE_DEFAULT;
    private static final String MAX_SZ_PROP = "correlation.remote.map.max.size";

    /**
     * Age limit in milliseconds that TokenMapMonitor passes to ageOffTail. It is 0 until
     * propertiesChanged sets it, and that method's default is 3600 × 1000 = 3,600,000 ms, or one
     * hour.
     */
    private static volatile long ageLimit = 0;

    /**
     * Stays null until propertiesChanged creates it, so every logging path in this class relies on
     * that callback having run first.
     */
    private Logger logger = null;

    /**
     * Controls the hex-dump debug logging throughout the class. A change to it also rebuilds the
     * logger.
     */
    private static volatile boolean correlationDebug = false;
    /**
     * A map of remote correlation tokens to corresponding correlation data.
     * Correlation data can exist in two states: complete, and incomplete. When
     * a caller/callee has yet to provide the callee/caller counterpart for a
     * correlation lookup, an 'incomplete' NeedsCorrelation object is stored, and
     * updated later when the counterpart data is provided.
     */
    private final ByteArrayMRUHashMap<IRemoteCorrelationData> tokenMap;

    /**
     * Used only when an ended callee fragment must be moved under the transaction it was
     * correlated with.
     */
    @PicoReference
    private final FragmentManager fragmentManager;

    /**
     * Runs CorrelationTask. Its execute call can throw InterruptedException, which addTask
     * handles.
     */
    @PicoReference
    private final Executor correlationExecutor;

    /**
     * Turns probe info into the aggregation token stored in each RemoteCorrelationData.
     */
    @PicoReference
    private final IURIAggregator uriAggregator;

    /**
     * May be null, in which case TokenMapMonitor registers no metrics.
     */
    @PicoReference
    private final IMonitor monitor;

    /**
     * One task instance per correlator. Every queued need goes through its list.
     */
    private final CorrelationTask correlationTask;

    private final TokenMapMonitor tokenMapMonitor;

    private static final String METRIC_DESCRIPTION_TOKEN_MAP_SIZE = "Total current entries in the token map";
    private static final String METRIC_DESCRIPTION_TOKEN_MAP_REMOVALS = "Total current entries removed from the token map by the map monitor";

    /**
     * Reports the live size of tokenMap.
     */
    private final MapMetric tokenMapMetric;

    /**
     * Static, so every correlator instance adds its age-off removals to this single counter.
     */
    private static final LongCounterMetric tokenMapEntryRemovals =
            new LongCounterMetric("count", "tokenMap entry removals", METRIC_DESCRIPTION_TOKEN_MAP_REMOVALS);

    @PicoConstructor
    public RemoteTokenCorrelator(PropertiesUtil properties, FragmentManager fragmentManager, CorrelationExecutor correlationExecutor,
                                 IURIAggregator uriAggregator, IMonitor monitor)
    {
        this.fragmentManager = fragmentManager;
        this.correlationExecutor = correlationExecutor;
        this.uriAggregator = uriAggregator;
        this.monitor = monitor;
        ((DynamicPropertiesUtil) properties).addListenerWithImmediateCallback(this, 60);
        // Passes this correlator as the map's IMRUMessage listener, so maxSizeReached is told
        // about entries dropped at capacity.
        tokenMap = new ByteArrayMRUHashMap<IRemoteCorrelationData>(maxTokenMapSize, this);
        tokenMapMetric = new MapMetric("size","tokenMap",METRIC_DESCRIPTION_TOKEN_MAP_SIZE,tokenMap);
        // Must follow the metric assignment, because the TokenMapMonitor constructor registers
        // tokenMapMetric with the monitor.
        tokenMapMonitor = new TokenMapMonitor(properties);
        correlationTask = new CorrelationTask();
    }

    /**
     * Implemented from IMRUMessage, gives notice when maximum HashMap size has
     * been reached.
     */
    public boolean maxSizeReached(byte[] key,IRemoteCorrelationData value) {
        // Builds the warning text from the dropped value. A NeedsCorrelation placeholder reports
        // missing caller data, with the callee probe's name when a callee has registered. Any
        // other value is finished caller data, so it reports missing callee data.
        StringBuilder msg = new StringBuilder("Unresolved Remote correlation data dropped: ");
        if (value instanceof NeedsCorrelation) {
            NeedsCorrelation need = (NeedsCorrelation) value;
            msg.append("Caller-side data not received");
            // Only needs that a callee created or later joined carry calleeTokenInfo. Needs
            // created from the caller side may lack it.
            if (null != need.calleeTokenInfo)
                msg.append("for callee-side probe '")
                   .append(need.calleeTokenInfo.getProbeName())
                   .append("'");
        } else {
            msg.append("Callee-side data not received");
        }
        msg.append(". Make sure all applications involved with remote communication are instrumented.");
        msg.append("  If more space is actually needed, increase '");
        msg.append(MAX_SZ_PROP);
        msg.append("' in mediator.properties. This message is logged only once.");
        logger.warning(msg.toString());
        return false;
    }

    /**
     * Wraps the tree nodes in an ICallerTokenInfo whose methods read the nodes each time they are
     * called. Values therefore reflect the nodes' state when the data is finally built, not when
     * this call was made.
     */
    public synchronized void updateToken(final RemoteMethodInstanceNode remoteNode, final FragmentInstanceNode fragmentNode, final CorrelationProbeNode probeNode) {
        updateToken(new ICallerTokenInfo() {

            public byte[] getCorrelationToken() {
                return remoteNode.getCorrelationToken();
            }

            public String getProbeName() {
                return probeNode.getProbeInfo().getProbeName();
            }

            // If the caller's fragment was itself reached remotely, its transaction ids come from
            // the correlation data it received, so the callee joins the same transaction as that
            // upstream caller. Otherwise the fragment's own ids are used.
            public IRemoteCorrelationData getRemoteCorrelationData() {
                ProbeInfo info = probeNode.getProbeInfo();
                if (fragmentNode.isRemoteFragment()) {
                    IRemoteCorrelationData data = fragmentNode.getRemoteCorrelationData();
                    return new RemoteCorrelationData(remoteNode.getAggregationToken(info, uriAggregator), data.getTxnInstanceId(), data.getTxnId());
                } else {
                    return new RemoteCorrelationData(remoteNode.getAggregationToken(info, uriAggregator), fragmentNode.getTxnInstanceId(), fragmentNode.getTxnId());
                }
            }

            // Used when a parent need passes data to this child. The aggregation token comes from
            // the child callee's probe info, and the transaction ids come from the parent's
            // resolved data.
            public IRemoteCorrelationData getRemoteCorrelationData(ICalleeTokenInfo calleeTokenInfo, IRemoteCorrelationData data) {
                ProbeInfo info = (ProbeInfo) calleeTokenInfo.getProbeInfo();
                String aggToken = remoteNode.getAggregationToken(info, uriAggregator);
                return new RemoteCorrelationData(aggToken, data.getTxnInstanceId(), data.getTxnId());
            }

            public boolean isRemoteFragment() {
                return fragmentNode.isRemoteFragment();
            }

            public boolean isRemoteComplete() {
                return fragmentNode.isRemoteComplete();
            }

            public byte[] getFragmentCorrelationToken() {
                return fragmentNode.getCorrelationToken();
            }

        });
    }

    /**
     * Caller-side entry point. Depending on what the map already holds for the token, it stores
     * data, creates or fills a need, or completes a waiting callee.
     */
    public synchronized void updateToken(ICallerTokenInfo tokenInfo) {
        // Called from the client side
        byte[] token = tokenInfo.getCorrelationToken();

        // A token of length 0 or 1 is treated as no token, and the call is ignored.
        if (token.length <= 1)
            return;

        IRemoteCorrelationData mapValue = null;
        IRemoteCorrelationData previous = tokenMap.get(token);

        // Finished data already stored under this token means a second caller sent the same token.
        // The warning is limited by InfrequentLogger to one per 60 × 60 × 1000 = 3,600,000 ms (one
        // hour) for that message. Setting previous to null lets the new entry overwrite the old
        // one, and it also means any non-null previous after this point is a NeedsCorrelation.
        if ((null != previous) && !(previous instanceof NeedsCorrelation)) {
            String message = "Detected duplicate correlation token from " + tokenInfo.getProbeName();
            InfrequentLogger.getInfrequentLogger(logger, message, null, 60L * 60L * 1000L)
                    .warning(message + " [" + StringByteEncoder.hexDump(token) + "]");
            previous = null;
        }

        // The caller's own fragment came from a remote call whose data has not arrived, so the
        // transaction ids are not known yet. A need is stored instead of data, and it is chained
        // to the parent fragment's need.
        if (tokenInfo.isRemoteFragment() && !tokenInfo.isRemoteComplete()) {
            if( correlationDebug ) {
                byte[] callerToken = tokenInfo.getFragmentCorrelationToken();
                logger.debug(" CALLER updateToken(" + StringByteEncoder.hexDump(token) + "), " +
                                   "fragment is remote, chaining need from "+
                                   StringByteEncoder.hexDump(callerToken));
            }
            // If a callee registered first, its need is reused and the caller's info is attached
            // to it, so both sides share one map entry.
            if( null == previous ) {
                if( correlationDebug )
                    logger.debug("  -- new need identified, adding to map.");
                previous = new NeedsCorrelation(tokenInfo);
                tokenMap.put(token, previous);
            } else {
                ((NeedsCorrelation)previous).callerTokenInfo = tokenInfo;
            }
            // Looks up the need stored under the enclosing fragment's incoming token. If one is
            // found, this need becomes its child and gets data when updateChildren runs for the
            // parent.
            NeedsCorrelation callerNeed = (NeedsCorrelation) tokenMap.get(tokenInfo.getFragmentCorrelationToken());
            if( callerNeed == null ) {
                String infreqMessage = "!!! No caller found. probe=" + tokenInfo.getProbeName();
                InfrequentLogger.getInfrequentLogger(logger, infreqMessage, null, 60L * 60L * 1000L)
                        .info(infreqMessage);
                if( correlationDebug ) {
                    logger.info(infreqMessage + ", fragmentToken=" + StringByteEncoder.hexDump(tokenInfo.getFragmentCorrelationToken()));
                }
            } else {
                // addChildNeed also stores tokenInfo as the child's caller info, so the child can
                // later build its own data from the parent's.
                callerNeed.addChildNeed((NeedsCorrelation)previous, tokenInfo);
            }
        } else {
            // The caller's fragment is local or already resolved, so the complete data can be
            // built now.
            mapValue = tokenInfo.getRemoteCorrelationData();

            if (null == previous) {
                if( correlationDebug )
                    logger.debug(" CALLER updateToken(" + StringByteEncoder.hexDump(token) + "), " +
                                       "ADDING to token map");
                // Stored so that a callee arriving later finds it in updateFragmentNode and
                // applies it directly.
                tokenMap.put(token, mapValue);
            } else {
                // Reaching here means a callee registered a need first. The data is attached to
                // that need, and applying it is left to the executor because doing so needs the
                // callee's tree lock.
                if (correlationDebug)
                    logger.debug(" CALLER updateToken(" + StringByteEncoder.hexDump(token) + "), " +
                                       "FOUND callee fragment[" + "] need, updating!");
                ((NeedsCorrelation) previous).correlationData = mapValue;
                correlationTask.addTask((NeedsCorrelation) previous);
            }
        }
    }   
    
    /**
     * Wraps the probe and fragment nodes in the ICalleeTokenInfo used by the generic callee-side
     * method and by CorrelationTask.
     */
    public synchronized void updateFragmentNode(final CorrelationProbeNode probeNode, final FragmentInstanceNode fragmentNode) {
        updateFragmentNode(new ICalleeTokenInfo() {

            public byte[] getCorrelationToken() {
                return fragmentNode.getCorrelationToken();
            }

            public String getProbeName() {
                return probeNode.getProbeInfo().getProbeName();
            }

            public IProbeInfo getProbeInfo() {
                return probeNode.getProbeInfo();
            }

            // Clearing the fragment's token leaves it uncorrelated, so it is reported on its own
            // instead of under the caller's transaction.
            public void dupCorrelationToken() {
                fragmentNode.setCorrelationToken(null);
            }
            
            public void acquireTreeLock() throws InterruptedException {
                probeNode.treeLock.acquire();
            }
            
            public void releaseTreeLock() {
                probeNode.treeLock.release();
            }

            public void setRemoteCorrelationData(IRemoteCorrelationData data) {
                fragmentNode.setRemoteCorrelationData(data);
            }

            // Moves the fragment and reports its end only if it has already ended. A fragment that
            // is still running keeps its correlation data and is not moved here.
            public void finishRemoteUpdate() {
                if( fragmentNode.hasEnded() ) {
                    IRemoteCorrelationData data = fragmentNode.getRemoteCorrelationData();
                    if( correlationDebug )
                        logger.debug("  --> Moving fragment to: " + data.getTxnId() +
                                           ", " + data.getTxnInstanceId());
                    fragmentManager.moveFragment(fragmentNode, data.getTxnId(), data.getTxnInstanceId());
                    fragmentManager.fragmentEnded(fragmentNode);
                }
            }
        });
    }

    /**
     * Callee-side entry point. It registers a need, applies data that is already present, or drops
     * a duplicate.
     */
    public synchronized void updateFragmentNode(ICalleeTokenInfo tokenInfo) {
        // Called from the callee side
        byte[] token = tokenInfo.getCorrelationToken();

        // Null and 0- or 1-byte tokens are ignored.
        if( null == token || token.length <= 1)
            return;

        IRemoteCorrelationData previous = tokenMap.get(token);

        // The caller has not reported yet, so a need is stored. The caller's updateToken will fill
        // in its data and queue it.
        if (null == previous) {
            if( correlationDebug )
                logger.debug(" CALLEE updateFragment[] (" + StringByteEncoder.hexDump(token) + "), " +
                                   "REGISTERING for correlation data");
            tokenMap.put(token, new NeedsCorrelation(tokenInfo));
        } else {
            if (previous instanceof NeedsCorrelation) {
                NeedsCorrelation need = (NeedsCorrelation) previous;
                // A need that already has a callee means this is a second callee with the same
                // token. The first callee keeps the correlation. The Long.MAX_VALUE interval lets
                // InfrequentLogger repeat this warning practically never.
                if ( null != need.calleeTokenInfo  ) {
                    // Looks like a duplicate token, because we've already seen a callee fragment w/this token.
                    // Dup the correlation of this second token, and keep going.
                    tokenInfo.dupCorrelationToken();
                    if( correlationDebug )
                        logger.debug("Mediator thinks this is a DUPLICATE TOKEN: " +
                                           StringByteEncoder.hexDump(token));
                    String message = "Probe " + tokenInfo.getProbeName() +
                                     " is sending duplicate correlation tokens.";
                    InfrequentLogger.getInfrequentLogger(logger, message, null, Long.MAX_VALUE).warning(
                                message + " The first callee with a given token will be correlated, " +
                                "the others will be reported uncorrelated as Real User data.");
                } else {
                    // A need created from the caller side (the chained case) is completed by
                    // attaching this callee.
                    need.calleeTokenInfo = tokenInfo;
                    if (null != need.correlationData) {
                        if( correlationDebug )
                            logger.debug(" CALLEE updateFragment[] (" +
                                               StringByteEncoder.hexDump(token) + "), " +
                                               "), FOUND(2) caller correlation data." );
                        // Data already propagated to the need is applied immediately on this
                        // thread. Passing null as the need skips any child propagation.
                        updateFragmentNode(tokenInfo, need.correlationData, null);
                    } else {
                        if( correlationDebug )
                            logger.debug(" CALLEE updateFragment[] (" +
                                               StringByteEncoder.hexDump(token) + "), " +
                                               "), FOUND(2) caller need, no correlation data yet!" );
                    }
                }
            } else {
                if (correlationDebug )
                    logger.debug(" CALLEE updateFragment[] (" + StringByteEncoder.hexDump(token) + "), " +
                                       "FOUND(1) caller correlation data." );
                // Finished caller data is applied immediately, and the entry is then removed from
                // the map.
                updateFragmentNode(tokenInfo, previous, null);
            }
        }
    }

    /**
     * Applies a set of remote correlation data to a callee fragment, passes it
     * on to any chained child needs, removes the token from the map and then
     * finishes the remote update outside of the lock.
     */
    private void updateFragmentNode(final ICalleeTokenInfo tokenInfo, final IRemoteCorrelationData data, NeedsCorrelation need) {
        // Setting the data, updating children and removing the entry happen under the correlator
        // monitor. finishRemoteUpdate runs after the block, so on the CorrelationTask path
        // fragment-manager work does not hold the monitor. Callers that are themselves
        // synchronized still hold it, because the monitor is reentrant.
        synchronized (this) {
            if( correlationDebug )
                logger.debug( "  --> Updating fragment node with correlation data" +
                                    " (" + StringByteEncoder.hexDump(tokenInfo.getCorrelationToken()) + ")" );
            tokenInfo.setRemoteCorrelationData(data);
            // Only the task path passes a need, so only needs resolved on the executor push data
            // to their chained children.
            if( null != need )
                need.updateChildren();
            // Removing the token means a later callee or caller with the same token starts with a
            // new entry.
            tokenMap.remove(tokenInfo.getCorrelationToken());
        }
        tokenInfo.finishRemoteUpdate();
    }

    public synchronized void cancelCorrelationTask(final FragmentInstanceNode fragmentNode) {
        cancelCorrelationTask(new ITokenInfo() {

            public byte[] getCorrelationToken() {
                return fragmentNode.getCorrelationToken();
            }

        }); 
    }

    /**
     * Removes the token's entry. For a need, clearing calleeTokenInfo makes any queued task skip
     * it and keeps updateChildren from queuing it, because both still hold the object after it
     * leaves the map.
     */
    public synchronized void cancelCorrelationTask(ITokenInfo tokenInfo) {
        Object data = tokenMap.remove(tokenInfo.getCorrelationToken());
        if( null != data && data instanceof NeedsCorrelation )
            ((NeedsCorrelation)data).calleeTokenInfo = null;
    }

    public void propertiesChanged(DynamicPropertiesUtil properties) {
        // The new size takes effect on the map the next time CorrelationTask.run calls setMaxSize,
        // not immediately.
        maxTokenMapSize = properties.getProperty(MAX_SZ_PROP, MAX_TOKEN_MAP_SIZE_DEFAULT);
        ageLimit = properties.getTimeDurationProperty("correlation.map.age.limit",3600L * 1000L);
        boolean newDebugSetting = properties.getProperty("debug.xvm.correlation", false);
        // A new logger is created on the first call, and again only when the debug setting
        // changes.
        if (( null == logger ) || (correlationDebug != newDebugSetting)) {
            logger = StdoutLogger.getLogger("Correlation", newDebugSetting);
            correlationDebug = newDebugSetting;
        }
    }

    public void propertiesScanned(DynamicPropertiesUtil properties) {
        // Nothing to do for scan complete.
    }

    /**
     * Processes completed correlation needs on the correlation executor.
     */
    private class CorrelationTask implements Runnable {

        /**
         * FIFO of needs waiting to be applied. It is guarded by its own monitor, separate from the
         * correlator's.
         */
        final ArrayList<NeedsCorrelation> taskList = new ArrayList<NeedsCorrelation>();
        /**
         * True from a successful enqueue until run finds the list empty. It keeps at most one run
         * pending at a time.
         */
        boolean executionEnqueued = false;

        private CorrelationTask() {
        }

        private void addTask(NeedsCorrelation need) {
            synchronized (taskList) {
                taskList.add(need);
                if ( ! executionEnqueued ) {
                    try {
                        // Called while holding the taskList lock, so the check and the flag update
                        // form one step with respect to run's own check.
                        correlationExecutor.execute(this);
                        // Set only once the enqueue succeeded; after a failed one the next addTask
                        // enqueues again and the run takes every need queued so far.
                        executionEnqueued = true;
                    } catch( InterruptedException ie ) {
                        logger.severe( "error enqueueing remote correlation task for probe " +
                                             need.calleeTokenInfo.getProbeName() );
                    }
                }
            }
        }

        public void run() {
            NeedsCorrelation need = null;
            do {
                // Applies the latest maxTokenMapSize before each need is processed.
                tokenMap.setMaxSize(maxTokenMapSize);

                need = null;
                synchronized (taskList) {
                    if (taskList.size() > 0) {
                        need = taskList.remove(0);
                    } else {
                        // Clearing the flag under the same lock that finds the list empty closes
                        // the gap: a need added earlier is seen by this loop, and one added later
                        // causes a new enqueue.
                        executionEnqueued = false;
                    }
                }
                if( null != need ) {
                    // The need was cancelled, or no callee ever joined it.
                    if( need.calleeTokenInfo == null ) {
                        // No callee fragment is registered for this need, so there is nothing to update.
                        if( correlationDebug ) {
                                byte[] token = need.callerTokenInfo.getCorrelationToken();
                                logger.debug(" TASK child(" + StringByteEncoder.hexDump(token) + "), " +
                                                   "NO callee fragment data, skipping.");
                        }
                        // In a do-while, continue jumps to the condition. need is non-null there,
                        // so the loop goes on to the next entry.
                        continue;
                    }

                    try {
                        // The tree lock is taken before updateFragmentNode enters the correlator
                        // monitor. That fixes the lock order used on this path.
                        need.calleeTokenInfo.acquireTreeLock();
                    } catch( InterruptedException ie ) {
                        logger.warning("interrupted tyring to acquire tree lock: " + ie.toString());                        
                        // Re-queues the need. executionEnqueued is still true, so no new run is
                        // submitted, and this loop picks the need up again.
                        addTask(need);
                        continue;
                    }

                    // A RuntimeException is logged so the rest of the queue still drains, and the
                    // finally block always releases the tree lock.
                    try {
                        updateFragmentNode(need.calleeTokenInfo, need.correlationData, need);
                    } catch( RuntimeException re ) {
                        logger.severe("unhandled error in processing probe events", re);                        
                    } finally {
                        need.calleeTokenInfo.releaseTreeLock();
                    }
                }
            } while (null != need);

            if( correlationDebug )
                logger.debug( "tokenMap.size()=" + tokenMap.size() );
        }
    }

    /**
     * This class holds a place in the token map while correlation is not yet
     * possible
     */
    private class NeedsCorrelation implements IRemoteCorrelationData {
        /**
         * Set by the caller side or by a parent's updateChildren. It stays null while caller data
         * is missing.
         */
        public IRemoteCorrelationData correlationData;
        public ICallerTokenInfo callerTokenInfo;
        /**
         * Null until a callee registers, and set back to null by cancelCorrelationTask.
         */
        public ICalleeTokenInfo calleeTokenInfo;

        /**
         * Needs of remote calls made from inside this need's callee fragment. The list is created
         * on first use.
         */
        private ArrayList<NeedsCorrelation> childNeeds;

        /**
         * Creates a need registered from the caller side.
         */
        public NeedsCorrelation(ICallerTokenInfo callerTokenInfo) {
            this.callerTokenInfo = callerTokenInfo;
        }

        /**
         * Creates a need registered from the callee side.
         */
        public NeedsCorrelation(ICalleeTokenInfo calleeTokenInfo) {
            this.calleeTokenInfo = calleeTokenInfo;
        }

        /**
         * Only records the caller info. The callerNeed argument is not stored.
         */
        public void setCallerNeed(NeedsCorrelation callerNeed, ICallerTokenInfo callerTokenInfo) {
            this.callerTokenInfo = callerTokenInfo;
        }

        public void addChildNeed(NeedsCorrelation childNeed, ICallerTokenInfo callerTokenInfo) {

            if( null == childNeeds )
                childNeeds = new ArrayList<NeedsCorrelation>();

            childNeeds.add(childNeed);
            childNeed.setCallerNeed(this, callerTokenInfo);
        }

        /**
         * Called under the correlator monitor from updateFragmentNode, after this need's own data
         * has been applied. Each child's data is derived from this need's callee probe and data.
         */
        public void updateChildren() {
            if( null == childNeeds )
                return;

            for( final NeedsCorrelation child : childNeeds ) {
                IRemoteCorrelationData data = child.callerTokenInfo.getRemoteCorrelationData(calleeTokenInfo, correlationData);
                // The monitor is reentrant here, because the only caller already holds it.
                synchronized( RemoteTokenCorrelator.this ) {
                    child.correlationData = data;
                    // Only schedule a task if the child's callee has not been cancelled.
                    if( null != child.calleeTokenInfo ) {
                        correlationTask.addTask(child);
                    }
                }
            }
        }

        /**
         * A placeholder has no transaction of its own, so these accessors throw. Code reading map
         * values must check for NeedsCorrelation first, as this class does.
         */
        public int getTxnId() {
            throw new UnsupportedOperationException();
        }

        public long getTxnInstanceId() {
            throw new UnsupportedOperationException();
        }

        public String getAggregationToken() {
            throw new UnsupportedOperationException();
        }

        public void write( IWritable.DataOut output ) throws IOException {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Periodic task that removes aged entries from the token map and exposes the map size and
     * removal count as metrics.
     */
    private class TokenMapMonitor extends DynamicScheduledTask {

        public TokenMapMonitor(PropertiesUtil properties) {
            super(properties, false );
            IMetricProvider provider = new IMetricProvider() {
                public String getMetricProviderName() {
                    return "TokenMapMonitor";
                }
            };
            // Metrics are registered only if a monitor was injected.
            if (null != monitor) {
                monitor.addMetric(provider, tokenMapMetric);
                monitor.addMetric(provider, tokenMapEntryRemovals);
            }
        }

        public String toString() {
            return "Token Map Monitor";
        }

        public long getDefaultFrequency() {
            return 0L;
        }

        public Logger getLogger() {
            return Loggers.CORRELATION;
        }

        public String getPrefix() {
            return "correlation.map.monitor";
        }

        public String getSchedulerName() {
            return "Token Map Monitor";
        }

        @InstrumentationPoint(layer="Correlation/MapMonitor/tokenMap", layerType="trended_method")
        public void run() {
            // Removes entries older than ageLimit from the map's least-recently-used end, and adds
            // the number removed to the shared counter.
            tokenMapEntryRemovals.increment(tokenMap.ageOffTail(ageLimit, logger, correlationDebug));
        }
    }

}
