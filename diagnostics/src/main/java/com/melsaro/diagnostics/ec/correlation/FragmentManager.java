package com.melsaro.diagnostics.ec.correlation;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.data.captureevents.IBeginSmokeTestEvent;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.io.externalstorage.InputBuffer;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IDebugFragmentNode;
import com.melsaro.diagnostics.ec.api.IFragmentInstanceListener;
import com.melsaro.diagnostics.ec.api.IFragmentManager;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.api.ISuperMediatorSynch;
import com.melsaro.diagnostics.ec.api.ITxnInstanceNode;
import com.melsaro.diagnostics.ec.api.ITxnManager;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.IllegalTreeStructureException;
import com.melsaro.diagnostics.ec.tree.Node;
import com.melsaro.diagnostics.ec.tree.ProbeNode;
import com.melsaro.diagnostics.ec.tree.ThreadNode;
import com.melsaro.diagnostics.ec.tree.TreeUpdateException;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;
import com.melsaro.diagnostics.ec.tree.TxnNode;
import com.melsaro.diagnostics.ec.util.AggregationUnit;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Keeps the per-probe tree of txn, thread and fragment nodes. It times out idle fragments on a
 * background thread and sends finished fragments and txns to the aggregation queue.
 */
public class FragmentManager implements IFragmentManager, ITxnManager.ITxnFinishedTarget {
   private Logger logger;

   @PicoReference
   private final TxnManager txnManager;

   @PicoReference
   private final TimeManager timeManager;

   private OpenIntObjectHashMap smokeTestEvents;

   @PicoReference
   private final IFragmentInstanceListener externalStorageManager;

   private boolean reaggregateVUDataToRU;
   private MonitoredQueue aggregationQueue;
   private long FRAGMENT_TIMEOUT;

   private final FragmentTimeoutThread fragmentTimeoutThread = new FragmentTimeoutThread();
   private final List<WeakReference<ProbeCorrelator>> probeCorrelators = new LinkedList<>();
   private int maxMethodCount;

   private IStringSymbolTable globalSymbolTable;
   private TxnInfoTable txnInfoTable;
   private boolean timeoutByCreationTime;

   @PicoReference
   private final IURIAggregator uriAggregator;

   @PicoReference
   private final ISuperMediatorSynch smSynch;
   private CorrelationMetrics correlationMetrics;
   private Set<String> fragmentNamesToFilter;

   @PicoConstructor
   public FragmentManager(PropertiesUtil propertiesUtil, IFragmentInstanceListener externalStorageManager, TimeManager timeManager, IURIAggregator uriAggregator, ISuperMediatorSynch superMediatorSynch) {
      // With no TxnManager, txns are never registered and TxnInstanceImpl callbacks never happen.
      this(propertiesUtil, null, externalStorageManager, timeManager, uriAggregator, superMediatorSynch);
   }

   @PicoConstructor
   public FragmentManager(PropertiesUtil propertiesUtil, TxnManager txnManager, IFragmentInstanceListener externalStorageManager, TimeManager timeManager, IURIAggregator uriAggregator, ISuperMediatorSynch superMediatorSynch) {
      this.txnManager = txnManager;
      this.externalStorageManager = externalStorageManager;
      this.timeManager = timeManager;
      this.uriAggregator = uriAggregator;
      smSynch = superMediatorSynch;

      logger = LoggerManager.getLogger("Correlation");
      reaggregateVUDataToRU = propertiesUtil.getProperty("bucket.realuser.include.virtualuser", true);
      timeoutByCreationTime = propertiesUtil.getProperty("correlation.fragment.timeout.by.creationtime", true);
      FRAGMENT_TIMEOUT = propertiesUtil.getTimeDurationProperty("correlation.fragment.timeout", 3L * 60L * 1000L);
      // A timeout of zero or less turns off timeout fragments, so plain FragmentInstanceNode
      // instances are created.
      if (0L >= FRAGMENT_TIMEOUT) {
         logger.log(2, "real user fragment timeout disabled");
      }

      maxMethodCount = propertiesUtil.getProperty("instance.tree.max.method.count", 250);
   }

   /**
    * This must run before any fragment ends, because aggregationQueue and correlationMetrics are
    * used without null checks later.
    */
   public void start(MonitoredQueue aggregationQueue, IStringSymbolTable globalSymbolTable, TxnInfoTable txnInfoTable, CorrelationMetrics correlationMetrics) {
      this.aggregationQueue = aggregationQueue;
      this.globalSymbolTable = globalSymbolTable;
      this.txnInfoTable = txnInfoTable;
      this.correlationMetrics = correlationMetrics;
      fragmentTimeoutThread.start("fragment-timeout");
   }

   void addProbeCorrelator(ProbeCorrelator probeCorrelator) {
      synchronized (probeCorrelators) {
         // Weak references let an unused correlator be collected; the timeout thread then removes
         // its entry.
         probeCorrelators.add(new WeakReference<>(probeCorrelator));
      }
   }

   /**
    * Gets a txn instance node from a probe node.  If 'createNodesInPath' is true and
    * the txn instance node does not exist, a new node
    * is added to the tree.  It is the calling method's responsibility to obtain a lock on
    * on the probe node before calling, and to release the lock when finished.
    * @param probeNode The parent probe node (should not be null)
    * @param txnId The id of the TxnNode to find or create.
    * @param txnInstanceId The instance id of the txn node to find or create.
    * @param createNodesInPath Whether to create nodes in path if they are not found.
    * @return The found or created TxnNode.
    */
   public TxnInstanceNode getTxnInstanceNode(ProbeNode probeNode, int txnId, long txnInstanceId, boolean createNodesInPath) {
      TxnInstanceNode txnNode = (TxnInstanceNode)probeNode.getChild(txnInstanceId);
      if (null == txnNode && createNodesInPath) {
         txnNode = new TxnInstanceNode(txnId, txnInstanceId);
         probeNode.addChild(txnInstanceId, txnNode);
         probeNode.getProbeInfo().txnCounter.increment();
         // Txn instance id 0 gets TZ_RU_TYPE or LR_OFFLINE_SR_TYPE and is never registered with
         // txnManager or smSynch. Any other id gets TZ_VU_TYPE or LR_OFFLINE_TYPE and is
         // registered. Each pair is picked by whether the probe state has a run id.
         if( txnInstanceId == 0 ) {
             if(probeNode.getProbeInfo().currentState().runId == null) {
                 txnNode.txnType = TxnType.TZ_RU_TYPE;
             }
             else {
                 txnNode.txnType = TxnType.LR_OFFLINE_SR_TYPE;
             }
         }
         else {
             if(probeNode.getProbeInfo().currentState().runId == null) {
                 txnNode.txnType = TxnType.TZ_VU_TYPE;
             }
             else {
                 txnNode.txnType = TxnType.LR_OFFLINE_TYPE;
             }
             if (null != txnManager) {
                 txnManager.addTransaction(new TxnInstanceImpl(txnNode));
             }

             if (null != smSynch) {
                smSynch.notifyInstanceAdded(txnNode);
             }
         }
      }
      return txnNode;
   }

   /**
    * Gets a thread node from a probe node.  If 'createNodesInPath' is true and
    * the thread node does not exist, a new node
    * is added to the tree.  It is the calling method's responsibility to obtain a lock on
    * on the probe node before calling, and to release the lock when finished.
    * @param probeNode The parent probe node (should not be null)
    * @param txnId The id of the TxnNode in the path to find or create.
    * @param txnInstanceId The instance id of the txn node in the path to find or create.
    * @param threadId The id of the ThreadNode to find or create.
    * @param createNodesInPath Whether to create nodes in path if they are not found.  If true,
    * both the TxnNode and the ThreadNode will be created as needed.
    * @return The found or created ThreadNode.
    */
   public ThreadNode getThreadNode(ProbeNode probeNode, int txnId, long txnInstanceId, int threadId, boolean createNodesInPath) {
      TxnInstanceNode txnNode = getTxnInstanceNode(probeNode, txnId, txnInstanceId, createNodesInPath);
      ThreadNode threadNode = null;
      if (null != txnNode) {
         threadNode = txnNode.getThreadNode(threadId, createNodesInPath);
      }
      return threadNode;
   }

   /**
    * Gets the open fragment node of a thread, finding or creating the txn and
    * thread nodes in the path as requested.
    * @param nodeCache The cached fragment node path relative to the probe node.
    * @param createNodesInPath Whether to create the txn and thread nodes if they are not found.
    * @param txnId The id of the txn to look for/create.
    * @param txnInstanceId The instance id of the txn to look for/create.
    * @param threadId The id of the thread node to look for/create.
    * @return The last child of the thread node if it is a fragment that has not ended,
    * otherwise null.  If the txn or thread node cannot be found or created,
    * nodeCache.probeNode.probeInfo.droppedEventCount is incremented and null is returned.
    */
   public final FragmentInstanceNode getFragment(NodeCache nodeCache, boolean createNodesInPath, int txnId, long txnInstanceId, int threadId) {
      TxnInstanceNode txnNode = nodeCache.txnNode;
      ThreadNode threadNode = nodeCache.threadNode;
      // The cached txn node is used only if it is still a child of the cached probe and has the
      // requested instance id. Otherwise both the txn and the thread caches are looked up again.
      if (null == txnNode || txnNode.parent != nodeCache.probeNode || txnNode.getTxnInstanceId() != txnInstanceId) {
         nodeCache.txnNode = txnNode = getTxnInstanceNode(nodeCache.probeNode, txnId, txnInstanceId, createNodesInPath);
         if (null == txnNode) {
            nodeCache.probeNode.getProbeInfo().droppedEventCount.increment();
            return null;
         }
         nodeCache.threadNode = threadNode = txnNode.getThreadNode(threadId, createNodesInPath);
      } else if (null == threadNode || threadNode.getThreadId() != threadId) {
         nodeCache.threadNode = threadNode = txnNode.getThreadNode(threadId, createNodesInPath);
      }

      if (null == threadNode) {
         nodeCache.probeNode.getProbeInfo().droppedEventCount.increment();
         return null;
      }

      INode lastChild = threadNode.getLastChild();
      FragmentInstanceNode fragmentNode = null;
      //NodeCache does not keep track of the fragment node itself
      // -- it keeps track of the probe, txn and thread nodes only.
      // An ended fragment is not returned.
      if (lastChild instanceof FragmentInstanceNode) {
         fragmentNode = (FragmentInstanceNode)lastChild;
      }
      // An ended fragment is never returned, so the caller makes a new fragment instead of adding
      // to a finished one.
      if (null != fragmentNode && fragmentNode.hasEnded()) {
         fragmentNode = null;
      }

      return fragmentNode;
   }

   /**
    * Create a readied-for-use fragment node.
    * @param nodeCache The cached fragment node path relative to the probe node.
    * @param threadId The id of the thread node that is the parent of this fragment.
    * @return An initialized and ready to use fragment instance node
    */
   public final synchronized FragmentInstanceNode createFragmentNode(NodeCache nodeCache, int threadId, boolean isPseudoFragment) {
      FragmentInstanceNode fragmentNode = null;

      TimeoutFragmentInstanceNode timeoutFragmentNode = null;
      if (null == smokeTestEvents) {
         if (FRAGMENT_TIMEOUT > 0) {
            // Without smoke-test events the node gets the bare current time. On the branch that
            // has smoke tests, the time passed already includes FRAGMENT_TIMEOUT. Both nodes go on
            // the same timeout list.
            timeoutFragmentNode = new TimeoutFragmentInstanceNode(nodeCache.roughCurrentTimeMillis);
         }
         else {
            fragmentNode = new FragmentInstanceNode();
         }
      }
      else {
         IBeginSmokeTestEvent smTestEvent = (IBeginSmokeTestEvent)smokeTestEvents.get(threadId);
         if (null == smTestEvent) {
            if (FRAGMENT_TIMEOUT > 0) {
               timeoutFragmentNode = new TimeoutFragmentInstanceNode(nodeCache.roughCurrentTimeMillis + FRAGMENT_TIMEOUT);
            }
            else {
               fragmentNode = new FragmentInstanceNode();
            }
         }
         else {
            // The map is cleared once it would be empty, so later fragments take the cheaper null
            // check above. Each smoke-test event is used by exactly one fragment of its thread.
            if (1 == smokeTestEvents.size()) {
               smokeTestEvents = null;
            }
            else {
               smokeTestEvents.removeKey(threadId);
            }

            fragmentNode = new DebugFragmentInstanceNode(smTestEvent,
                                                         nodeCache.probeNode.getProbeInfo(),
                                                         globalSymbolTable,
                                                         txnInfoTable,
                                                         nodeCache.roughCurrentTimeMillis + FRAGMENT_TIMEOUT );
            // only debug fragments of real-user txns go on the timeout list
            if (TxnType.isRealType(nodeCache.txnNode.txnType)) {
               timeoutFragmentNode = (TimeoutFragmentInstanceNode)fragmentNode;
            }
         }
      }

      if (null != timeoutFragmentNode) {
         fragmentNode = timeoutFragmentNode;
         nodeCache.fragmentTimeoutHead.insertBefore(timeoutFragmentNode);
      }

      // A pseudo fragment turns its whole txn into TZ_RU_TYPE without a run id or
      // LR_OFFLINE_SR_TYPE with one, the same types getTxnInstanceNode gives to txn instance id 0.
      fragmentNode.isPseudoFragment = isPseudoFragment;
      if( isPseudoFragment ) {
          if(nodeCache.probeNode.getProbeInfo().currentState().runId == null) {
             nodeCache.txnNode.txnType = TxnType.TZ_RU_TYPE;
          }
          else {
             nodeCache.txnNode.txnType = TxnType.LR_OFFLINE_SR_TYPE;
          }
      }

      // The new fragment becomes the thread's last child, and getFragment looks for it there.
      nodeCache.threadNode.addChild(fragmentNode);

      nodeCache.probeNode.getProbeInfo().activeFragmentCounter.increment();
      nodeCache.probeNode.getProbeInfo().activeNodeCounter.addMetric(fragmentNode.getNodeCount());

      if (null != correlationMetrics) {
         synchronized(correlationMetrics.cummulativeFragmentCounter) {
            correlationMetrics.cummulativeFragmentCounter.increment();
         }
      }

      return fragmentNode;
   }

   /**
    * Called when a fragment has been updated with additional data.
    * @param nodeCache The fragmentNode path relative to the probe node.
    * @param fragmentNode The fragment that has been updated.
    */
   final void fragmentUpdated(NodeCache nodeCache, FragmentInstanceNode fragmentNode) {
      if (TxnType.isRealType(nodeCache.txnNode.txnType) && fragmentNode instanceof TimeoutFragmentInstanceNode) {
         // createFragmentNode puts every real-type fragment on the timeout list whenever
         // FRAGMENT_TIMEOUT > 0; otherwise plain fragment nodes may be created.
         TimeoutFragmentInstanceNode timeoutFragment = (TimeoutFragmentInstanceNode)fragmentNode;
         timeoutFragment.lastUpdateTime = nodeCache.roughCurrentTimeMillis;
         if (timeoutByCreationTime == false) {
            // move it to the back of the timeout list
            timeoutFragment.moveBefore(nodeCache.fragmentTimeoutHead);
         }
      }
      else {
         // Other txn types track activity on the txn node, which feeds
         // TxnInstanceImpl.getLastUpdateTime.
         nodeCache.txnNode.lastUpdateTime = nodeCache.roughCurrentTimeMillis;
      }
   }

   /**
    * Called when a smoke test event is found -- indicating the next fragment should be a debugging fragment.
    * @param beginSmTestEvent The new smoke test event to hold until a new fragment is started.
    */
   synchronized void handleSmokeTestEvent(IBeginSmokeTestEvent beginSmTestEvent) {
      // Only one pending event is held per thread id, and a new one replaces the old. This is
      // synchronized, and createFragmentNode reads and changes the map under the same lock.
      if (null == smokeTestEvents) {
         smokeTestEvents = new OpenIntObjectHashMap();
      }

      smokeTestEvents.put(beginSmTestEvent.getThreadId(), beginSmTestEvent);
   }

   void removeFragment(NodeCache nodeCache, FragmentInstanceNode fragmentNode) {
      if (fragmentNode instanceof TimeoutFragmentInstanceNode) {
         ((TimeoutFragmentInstanceNode)fragmentNode).removeFromList();
      }

      ThreadNode fragmentThread = (ThreadNode)fragmentNode.parent;
      TxnInstanceNode fragmentTxn = (TxnInstanceNode)fragmentThread.parent;

      // If this fragment is the thread's only child, the whole thread node is removed and dropped
      // from the cache, so no empty thread stays under the txn.
      if (fragmentThread.childCount() == 1) {
         fragmentTxn.removeChild(fragmentThread.getThreadId());
         nodeCache.clearThreadNodeIfIdentical(fragmentThread);
      }
      else {
         fragmentThread.removeChild(fragmentNode);
      }
   }

   /**
    * Moves a fragment node into a different txn node.
    * The destination probeNode's probeLock should be held
    * before calling this method.
    * @param fragmentNode The fragment  to move.
    * @param targetTxnId The id of the target transaction.
    * @param targetTxnInstanceId The instance id of the target transaction.
    */
   public void moveFragment(FragmentInstanceNode fragmentNode, int targetTxnId, long targetTxnInstanceId) {
      // Only the txn id is compared. A different instance id under the same txn id does not move
      // the fragment.
      if (targetTxnId != fragmentNode.getTxnId()) {
         CorrelationProbeNode probeNode = CorrelationProbeNode.getProbeNode(fragmentNode);
         removeFragment(probeNode.getNodeCache(), fragmentNode);

         int threadId = fragmentNode.getThreadId();
         ThreadNode threadNode = getThreadNode(probeNode, targetTxnId, targetTxnInstanceId, threadId, true);
         // The moved fragment goes first so that fragments already under the target thread stay
         // last for getFragment.
         threadNode.insertChildFirst(fragmentNode);

         if (fragmentNode instanceof TimeoutFragmentInstanceNode) {
            TxnInstanceNode txnNode = CorrelationProbeNode.getTxnInstanceNode(threadNode);
            txnNode.lastUpdateTime = ((TimeoutFragmentInstanceNode)fragmentNode).lastUpdateTime;
         }
      }
   }

   private void enqueueRUFragment(CorrelationProbeNode probeNode, FragmentInstanceNode fragmentNode) {
      // the fragment is removed from correlation before it is enqueued
      removeFragment(probeNode.getNodeCache(), fragmentNode);

      ProbeInfo probeInfo = probeNode.getProbeInfo();
      if (!trimFragment(fragmentNode, probeInfo)) {
         ThreadNode fragmentThread = CorrelationProbeNode.getThreadNode(fragmentNode);
         TxnInstanceNode fragmentTxn = CorrelationProbeNode.getTxnInstanceNode(fragmentThread);
         // The fragment is wrapped in a new copy of its txn, type 6, under a fresh probe node, so
         // aggregation never touches the live correlation tree.
         TxnInstanceNode newTxn = new TxnInstanceNode(fragmentTxn);
         ProbeNode newProbe = new ProbeNode(probeInfo);

         // fragmentEndTime is divided by 1000 before it goes into the timestamp, the reverse of
         // the *1000 scaling used when a fragment is timed out.
         newTxn.txnEndTime = new OpalTimestamp(0, fragmentNode.fragmentEndTime / 1000);

         newTxn.txnType = TxnType.SUMMARY_RU_TYPE;
         newTxn.addChild(newProbe);

         newProbe.addChild(fragmentNode);
         aggregationQueue.enqueue(newTxn);
      }
      else {
         // A trimmed fragment counts its events as dropped and still counts as done.
         probeInfo.droppedEventCount.increment(fragmentNode.getEventCount().longValue());
         probeInfo.doneFragmentCounter.increment();
      }

      if (fragmentNode instanceof IDebugFragmentNode) {
         ((IDebugFragmentNode)fragmentNode).debug();
      }
   }

   private boolean trimFragment(FragmentInstanceNode fragmentNode, ProbeInfo probeInfo) {
      FragmentData data = fragmentNode.getFragmentData(probeInfo, uriAggregator);
      String name = data.getDisplayName();
      // This holds only after setFragmentNamesToFilter has been called with a set other than null.
      return getFragmentNamesToFilter().contains(name);
   }

   private synchronized Set<String> getFragmentNamesToFilter() {
      return fragmentNamesToFilter;
   }

   @Override
   public synchronized void setFragmentNamesToFilter(Set<String> toFilter) {
      fragmentNamesToFilter = toFilter;
   }

   void enqueueVUFragmentAsRU(FragmentInstanceNode fragmentNode, CorrelationProbeNode fragmentProbe) {
      // The timeout is cancelled first, so a fragment sent to aggregation cannot time out again.
      cancelFragmentTimeout(fragmentNode);

      ProbeInfo probeInfo = fragmentProbe.getProbeInfo();

      if (trimFragment(fragmentNode, probeInfo)) {
         removeFragment(fragmentProbe.getNodeCache(), fragmentNode);
         probeInfo.droppedEventCount.increment(fragmentNode.getEventCount().longValue());
         probeInfo.doneFragmentCounter.increment();
      }
      else if (reaggregateVUDataToRU) {
         ThreadNode fragmentThread = (ThreadNode)fragmentNode.parent;
         TxnInstanceNode fragmentTxn = (TxnInstanceNode)fragmentThread.parent;
         TxnInstanceNode newTxn = new TxnInstanceNode(fragmentTxn);
         ProbeNode newProbe = new ProbeNode(probeInfo);

         newTxn.txnEndTime = new OpalTimestamp(0, fragmentNode.fragmentEndTime / 1000);

         if(probeInfo.currentState().runId == null) {
            newTxn.txnType = TxnType.TZ_RU_TYPE;
         }
         else {
            newTxn.txnType = TxnType.LR_OFFLINE_SR_TYPE;
         }
         newTxn.addChild(newProbe);

         newProbe.addChild(fragmentNode);
         // addChild on newProbe reassigns the parent, so the original thread is put back here. The
         // fragment stays in correlation under its thread while a copy of its path goes to
         // aggregation.
         fragmentNode.parent = fragmentThread;//keep the original thread as parent
         aggregationQueue.enqueue(new AggregationUnit(newTxn, TxnType.SUMMARY_VU_SR_TYPE));
      }
   }

   private void cancelFragmentTimeout(FragmentInstanceNode fragmentNode) {
      if (fragmentNode instanceof TimeoutFragmentInstanceNode) {
         ((TimeoutFragmentInstanceNode)fragmentNode).removeFromList();
      }
   }

   /**
    * Called when a fragment has ended normally or timed out.
    * @param fragmentNode The fragment that has ended.
    */
   public final void fragmentEnded(FragmentInstanceNode fragmentNode) {
      ThreadNode fragmentThread = CorrelationProbeNode.getThreadNode(fragmentNode);
      TxnInstanceNode fragmentTxn = CorrelationProbeNode.getTxnInstanceNode(fragmentThread);
      CorrelationProbeNode probeNode = CorrelationProbeNode.getProbeNode(fragmentTxn);
      ProbeInfo probeInfo = probeNode.getProbeInfo();

      // adjust times and update other stats
      fragmentNode.adjustTimes(probeInfo);
      fragmentNode.trimInstanceTree(maxMethodCount, probeInfo, uriAggregator);
      probeInfo.activeNodeCounter.removeMetric(fragmentNode.getNodeCount());
      probeInfo.activeNodeCounter.increment(fragmentNode.getNodeCount().longValue());
      String portNumber = fragmentNode.getFragmentLocalValue("tcp_server_port");
      probeInfo.updatePortNumbers(portNumber);

      // The checks run in order: empty fragments, then negative latency, then unfinished remote
      // fragments, then non-real txns, then real txns. Only the last two reach aggregation.
      if (0 >= fragmentNode.childCount()) {
         dropFragment(probeNode, fragmentNode, probeInfo, "dropping fragment with no methods", "dropping fragment with no methods");
      }
      else if (0 > fragmentNode.getLatency() || 0 > fragmentNode.getExclusiveLatency()) {
         dropFragment(probeNode, fragmentNode, probeInfo, "dropping fragment with negative latency", "dropping fragment with negative latency");
      }
      else if (fragmentNode.isRemoteFragment() && !fragmentNode.hasEnded()) {
         reactivatePreviousPseudoFragment(fragmentThread, fragmentNode);
      }
      else if (!TxnType.isRealType(fragmentTxn.txnType)) {
         // A non-real fragment is copied to aggregation but kept in the tree for its txn's final
         // processing in transactionDone.
         enqueueVUFragmentAsRUAndLeaveInCorrelation(fragmentNode, probeNode);
      }
      else {
         enqueueRUFragment(probeNode, fragmentNode);
      }
   }

   private void dropFragment(CorrelationProbeNode probeNode, FragmentInstanceNode fragmentNode, ProbeInfo probeInfo, String logKey, String reason) {
      removeFragment(probeNode.getNodeCache(), fragmentNode);

      if (!fragmentNode.isPseudoFragment) {
         // A non-pseudo fragment adds 2 to droppedEventCount. A pseudo fragment is only logged,
         // once per log key.
         probeInfo.droppedEventCount.increment(2);
      }
      else {
         InfrequentLogger.getInfrequentLogger(logger, logKey, null, Long.MAX_VALUE).log(2, reason);
      }

      cancelFragmentTimeout(fragmentNode);

      // correlationMetrics is used without a null check here, even though createFragmentNode
      // checks it, so start must have been called first.
      correlationMetrics.fragmentInAggregation(probeNode, fragmentNode);
   }

   private void enqueueVUFragmentAsRUAndLeaveInCorrelation(FragmentInstanceNode fragmentNode, CorrelationProbeNode probeNode) {
      // call this before anything else that sends the fragment node
      // to aggregation to handle trimming or reaggregation of
      // child nodes to the RU side.
      enqueueVUFragmentAsRU(fragmentNode, probeNode);

      // if it is a pseudo fragment then there is no further
      // processing for it.
      if (!fragmentNode.isPseudoFragment) {
         // If this is not a remote fragment then a "parent" pseudo fragment
         // may need to be reactivated; fragmentNode then refers to the
         // previous fragment of the thread.
         if (!fragmentNode.isRemoteFragment()) {
            fragmentNode = reactivatePreviousPseudoFragment((ThreadNode)fragmentNode.parent, fragmentNode);
         }

         // Call fragmentInstanceDone on the configured external storage
         // manager.
         if (null != externalStorageManager) {
            externalStorageManager.fragmentInstanceDone(fragmentNode);
         }
      }
   }

   private FragmentInstanceNode reactivatePreviousPseudoFragment(ThreadNode fragmentThread, FragmentInstanceNode fragmentNode) {
      // The fragment must be the thread's last child, or this throws
      // IllegalTreeStructureException. If the child before it is a fragment, that fragment is
      // returned. If it is also a pseudo fragment, it is moved back to the end so getFragment
      // finds it again.
      if (fragmentThread.childCount() > 1) {
         ListIterator fragmentIterator = fragmentThread.childListIterator(fragmentThread.childCount());
         if (fragmentNode == fragmentIterator.previous()) {
            INode pendingFragmentOrTracepoint = (INode) fragmentIterator.previous();
            if (pendingFragmentOrTracepoint instanceof FragmentInstanceNode) {
               FragmentInstanceNode pendingFragment = (FragmentInstanceNode) pendingFragmentOrTracepoint;
               fragmentNode = pendingFragment;
               if (pendingFragment.isPseudoFragment) {
                  // move the pseudo fragment back to the end of the thread
                  fragmentIterator.remove();
                  fragmentThread.addChild(pendingFragment);
               }
            }
         }
         else {
            throw new IllegalTreeStructureException("fragment not last fragment");
         }
      }

      return fragmentNode;
   }

   public void stopFragmentTimeoutThread(boolean waitForShutdown) throws InterruptedException {
      fragmentTimeoutThread.stop(waitForShutdown);
   }

   private class FragmentTimeoutThread extends StateRunnable {

      @Override
      protected boolean implRun() {

         synchronized(probeCorrelators) {
            long waitTime = FRAGMENT_TIMEOUT;

            for (Iterator<WeakReference<ProbeCorrelator>> probes = probeCorrelators.iterator(); probes.hasNext(); ) {
               WeakReference<ProbeCorrelator> ref = probes.next();
               ProbeCorrelator probeCorrelator = ref.get();
               if (null == probeCorrelator) {
                  probes.remove();
               }
               else {
                  // The loop retries until the tree lock is held; an interrupt is swallowed so a
                  // probe is never scanned without its lock, and the interrupt status is lost.
                  for (boolean acquired = false; !acquired; ) {
                     try {
                        // Each probe's tree lock is taken while the probeCorrelators monitor is
                        // held, so other code must not take these in the reverse order.
                        probeCorrelator.probeNode.treeLock.acquire();
                        acquired = true;
                     }
                     catch (InterruptedException ie) {
                        // ignore
                     }
                  }
                  try {
                     TimeoutFragmentInstanceNode head = probeCorrelator.nodeCache.fragmentTimeoutHead;
                     long currTime = System.currentTimeMillis();

                     // The timeout list is circular with the head as a sentinel, so head.next ==
                     // head means the list is empty. Fragments are added just before the head,
                     // which is the tail of the list. The scan stops at the first fragment that
                     // has not expired, so the list must stay ordered by the time used for the
                     // check.
                     for (; head.next != head; ) {
                        long fragTimoutTime = 0L;
                        long timeout = 0L;

                        // In creation-time mode the deadline is creationTime + FRAGMENT_TIMEOUT
                        // and the reported timeout is the time since the last update. Example:
                        // created at 1000, last updated at 5000, timeout 180000, now 200000: the
                        // deadline 181000 has passed and the reported timeout is 195000.
                        if (timeoutByCreationTime == true) {
                           fragTimoutTime = head.next.creationTime + FRAGMENT_TIMEOUT;
                           timeout = currTime - head.next.lastUpdateTime;
                        }
                        else {
                           fragTimoutTime = head.next.lastUpdateTime + FRAGMENT_TIMEOUT;
                           timeout = FRAGMENT_TIMEOUT;
                        }

                        // An expired fragment is timed out and taken off the list, so the loop
                        // goes on to the next one.
                        if (fragTimoutTime < currTime) {
                           FragmentInstanceNode fragmentNode = head.next;

                           String probeName = probeCorrelator.probeNode.getProbeInfo().getProbeLogName();
                           InfrequentLogger ilogger = InfrequentLogger.getInfrequentLogger(logger, probeName + "fragment timeout", null, 60L * 60L * 1000L);
                           ilogger.warning("fragment from " + probeName + " timed out");

                           FragmentInstanceNode loopFragmentNode = fragmentNode;
                           // A remote fragment's pending token correlation is cancelled before it
                           // is timed out.
                           if (loopFragmentNode.isRemoteFragment()) {
                              probeCorrelator.tokenCorrelator.cancelCorrelationTask(loopFragmentNode);
                           }

                           ProbeInfo probeInfo = probeCorrelator.probeNode.getProbeInfo();
                           long time = timeManager.getCurrentTargetTime();
                           // The probe's time delta is subtracted from the target time and the
                           // result is scaled by 1000 to get the end time passed to
                           // timeoutFragment.
                           long tick = probeInfo.timeInfo.getTimeDelta(0);
                           try {
                              fragmentNode.timeoutFragment(timeout, (time - tick) * 1000, probeCorrelator.probeNode);
                              fragmentNode.adjustTimes(probeInfo);
                              if (TxnType.isRealType(((TxnNode)fragmentNode.getParent().getParent()).txnType)) {
                                 enqueueRUFragment(probeCorrelator.probeNode, fragmentNode);
                              }
                              else {
                                 enqueueVUFragmentAsRUAndLeaveInCorrelation(fragmentNode, probeCorrelator.probeNode);
                              }
                           }
                           catch (TreeUpdateException tue) {
                              removeFragment(probeCorrelator.probeNode.getNodeCache(), fragmentNode);
                              InfrequentLogger ilog = InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION, probeInfo + " dropped timed-out fragment due to " + tue.getMessage(), null, Long.MAX_VALUE);
                              ilog.warning("Probe " + probeInfo + " dropped fragment. Reason: " + tue.getMessage());
                           }
                        } else {
                           // The sleep is shortened to the time left before the earliest deadline
                           // of any probe. Example: a deadline of 10000 with now at 4000 gives a
                           // wait of 6000, which beats the default of FRAGMENT_TIMEOUT.
                           waitTime = Math.min(waitTime, fragTimoutTime - currTime);
                           break;
                        }
                     }
                  }
                  finally {
                        probeCorrelator.probeNode.treeLock.release();
                  }
               }
            }

            // A zero or negative FRAGMENT_TIMEOUT makes waitTime non-positive, so no wait happens
            // and implRun returns at once to be run again.
            if (0L < waitTime) {
               try {
                  // wait() releases the probeCorrelators monitor, which is held here, so
                  // addProbeCorrelator can still register correlators while this thread sleeps.
                  probeCorrelators.wait(waitTime);
               }
               catch (InterruptedException ie) {
                  // ignore
               }
            }
         }

         return true;
      }
   }

   public void handleFinishedTransaction(ITxnManager.IFinishedTxn finishedTxn) {
      // A txn that gives no tree is not enqueued.
      ITxnInstanceNode txnNode = finishedTxn.getTreeToAggregate();
      if (null != txnNode) {
         AggregationUnit au = new AggregationUnit(txnNode, TxnType.SUMMARY_VU_TYPE);
         aggregationQueue.enqueue(au);
      }
   }

   private class TxnInstanceImpl implements ITxnManager.ITxnInstance {
      final TxnInstanceNode txnNode;

      public TxnInstanceImpl(TxnInstanceNode txnNode) {
         this.txnNode = txnNode;
      }

      public ITxnManager.ITxnFinishedTarget getFinishTarget() {
         return FragmentManager.this;
      }

      public String getRunId() {
         ProbeNode probeNode = (ProbeNode)txnNode.parent;
         ProbeInfo probeInfo = probeNode.getProbeInfo();
         return probeInfo.currentState().runId;
      }

      public long getEventTimeDeviation() {
         ProbeNode probeNode = (ProbeNode)txnNode.parent;
         ProbeInfo probeInfo = probeNode.getProbeInfo();
         long eventTimeDeviation = 0L;
         synchronized (probeInfo.eventTimeDeviation) {
            eventTimeDeviation = probeInfo.eventTimeDeviation.getValue().longValue();
         }
         return eventTimeDeviation;
      }

      public long getTxnInstanceId() {
         return txnNode.txnInstanceId;
      }

      public long getLastUpdateTime() {
         return txnNode.lastUpdateTime;
      }

      public String getDescription() {
         ProbeNode probeNode = (ProbeNode)txnNode.parent;
         ProbeInfo probeInfo = probeNode.getProbeInfo();
         String runId = probeInfo.currentState().runId;
         // Run ids that start with "PC" get the Performance Center label, other run ids get Load
         // Runner, and no run id means production.
         String runIdDesc = (null == runId)?"Production (AM)":(runId.startsWith("PC") ? "Performance Center (AD) Run#" + runId : "Load Runner (AD) Run# " + runId);
         StringBuilder sb = new StringBuilder().append("id=").append(getTxnInstanceId());
         sb.append(", mode=").append(runIdDesc);
         sb.append(", source=").append(probeInfo.getProbeLogName());
         return sb.toString();
      }

      public void transactionDone(ITxnManager.IFinishedTxn finishedTxn, boolean keepData, OpalTimestamp txnEndTime, boolean timedOut, long txnTimeoutDuration, InputBuffer ib) {
         CorrelationProbeNode probeNode = (CorrelationProbeNode)txnNode.parent;
         ProbeInfo probeInfo = probeNode.getProbeInfo();
         Mutex treeLock = probeNode.treeLock;

         try {
            // The txn is taken off the probe while the tree lock is held, which keeps correlation
            // from finding it. The lock stays held until finally, including during the copy below.
            for (boolean acquired = false; !acquired; ) {
               try {
                  treeLock.acquire();
                  acquired = true;

                  // remove the txn from the probe before its data is aggregated
                  probeNode.removeChild(txnNode);
               }
               catch (InterruptedException ie) {
                  // ignore
               }
            }

            if (keepData) {
               probeNode = new CorrelationProbeNode(probeInfo);
               TxnInstanceNode integrationTxnNode = (TxnInstanceNode)finishedTxn.getTreeToAggregate(txnEndTime, timedOut, txnNode);
               integrationTxnNode.addChild(probeNode);
               int fragCount = 0;
               Iterator thIter = txnNode.childIterator();
               while (thIter.hasNext()) {
                  Node threadNode = (Node)thIter.next();
                  Iterator fragIter = threadNode.childIterator();
                  while (fragIter.hasNext()) {
                     INode fragmentNode = (INode)fragIter.next();
                     if (fragmentNode instanceof FragmentInstanceNode) {
                        FragmentInstanceNode fragInstanceNode = (FragmentInstanceNode)fragmentNode;
                        if (!fragInstanceNode.hasEnded()) {
                           try {
                              // If the txn timed out, the open fragments are given the txn timeout
                              // duration; if it did not, they get 0.
                              long timeout = (timedOut)?txnTimeoutDuration:0;
                              long time = txnEndTime.time;
                              long tick = probeInfo.timeInfo.getTimeDelta(0);
                              fragInstanceNode.timeoutFragment(timeout, (time - tick) * 1000, probeNode);
                              fragInstanceNode.adjustTimes(probeInfo);
                              enqueueVUFragmentAsRU(fragInstanceNode, probeNode);
                           }
                           catch (TreeUpdateException tue) {
                              // Only the timeout entry is cancelled here. The fragment stays under
                              // the detached txn and is not added to the aggregation probe.
                              cancelFragmentTimeout(fragInstanceNode);
                              InfrequentLogger ilog = InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION, probeInfo + " dropped timed-out fragment due to " + tue.getMessage(), null, Long.MAX_VALUE);
                              ilog.warning("Probe " + probeInfo + " dropped fragment. Reason: " + tue.getMessage());
                              continue;
                           }
                        }
                     }

                     if (fragmentNode instanceof FragmentInstanceBlock) {
                        try {
                           // A stored fragment block is loaded from the input buffer. If loading
                           // fails, only that fragment is skipped.
                           fragmentNode = (IFragmentNode)((FragmentInstanceBlock)fragmentNode).getObject(ib, null);
                        }
                        catch (IOException ioe) {
                           logger.warning("unable to load stored node, fragment will be dropped: " + ioe);
                           continue;
                        }
                        catch (RuntimeException re) {
                           logger.warning("unable to load stored node, fragment will be dropped: " + re);
                           continue;
                        }
                     }

                     // Children are keyed by a running index in iteration order, so the threads'
                     // fragments end up flattened under one probe.
                     probeNode.addChild(fragCount++, fragmentNode);
                     if (fragmentNode instanceof IDebugFragmentNode) {
                        ((IDebugFragmentNode)fragmentNode).debug();
                     }
                  }
               }
            }
         }
         finally {
            treeLock.release();
         }
      }
   }
}
