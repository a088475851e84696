/*
 * Groups transaction instances into lists keyed by run id and transaction instance id, and
 * finishes each list when endTxnInstance is called or when a background loop finds it idle past
 * the timeout. addTransaction creates the per-run map and the list on first sight, and wakes the
 * loop if no lists existed. endTxnInstance removes the list and hands it to the correlation
 * executor, which calls finishTransaction. The loop scans every list under the runTxnListMap lock,
 * removes expired ones, finishes them outside the lock, then waits until the earliest next expiry;
 * that map's monitor is both the shared lock and the wake-up signal.
 */
package com.melsaro.diagnostics.ec.correlation;

import EDU.oswego.cs.dl.util.concurrent.Executor;

import cern.colt.function.LongProcedure;
import cern.colt.list.LongArrayList;
import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.io.externalstorage.InputBuffer;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.common.util.bpm.BPMModelInfo;
import com.melsaro.diagnostics.ec.api.ISuperMediatorSynch;
import com.melsaro.diagnostics.ec.api.ITxnInstanceNode;
import com.melsaro.diagnostics.ec.api.ITxnManager;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This implemenation manages multiple correlated transactions, grouped per run
 * and transaction instance id. Timeout occurs when there has been no change in a
 * transaction for a certain period of time. The default timeout duration is
 * 10 minutes.
 */
public class TxnManager implements ITxnManager {
	private Logger logger;
	/**
	 * Optional; while null, timed-out instances are finished without notifying it.
	 */
	private ISuperMediatorSynch smSynch;
    @PicoReference
	private final TimeManager timeManager;

	/**
	 * Milliseconds after a list's base time before it times out, and also the longest the timeout
	 * loop waits between scans; the default 10*60*1000 is 600000 ms.
	 */
	private long txnTimeoutDuration;
	/**
	 * When false, timed-out lists are finished with enqueue false, so their finish targets are
	 * never called.
	 */
	private boolean enqueueTransactionOnTimeout;
	private boolean txnTimeoutByFragment; // how to denote timeout by last
										  // fragment
	
	private HashMap<String, OpenLongObjectHashMap> runTxnListMap; // runId to a txnInstance id map of TxnLists
	/**
	 * Set only by start, so start must run before endTxnInstance submits work to it.
	 */
	private Executor correlationExecutor;
	private TxnTimeoutThread txnTimeoutThread;

	/**
	 * Reads the three settings, with defaults true, true and ten minutes; the timeout loop is
	 * created here but not run until start.
	 */
	public TxnManager(PropertiesUtil properties, TimeManager timeManager) {
		this.timeManager = timeManager;
		this.logger = LoggerManager.getLogger("Correlation");
		runTxnListMap = new HashMap<String, OpenLongObjectHashMap>();
		
		enqueueTransactionOnTimeout = properties.getProperty("correlation.enqueue.timedout.txns",true);
		txnTimeoutByFragment = properties.getProperty("correlation.txn.timeout.by_fragment", true);
		txnTimeoutDuration = properties.getTimeDurationProperty("correlation.txn.timeout", 10*60*1000);
		txnTimeoutThread = new TxnTimeoutThread();
	}
	
	public void setSmSynch(ISuperMediatorSynch smSynch) {
		this.smSynch=smSynch;
	}
	
	public void start(Executor correlationExecutor) {
        this.correlationExecutor=correlationExecutor;
        startTxnTimeoutThread("txn-manager");
	}

	/**
	 * Builds one FinishedTxnImpl from the first instance, passes it to every instance's
	 * transactionDone, then notifies the list's targets once. logged starts true for normal ends,
	 * so the warning is written at most once per list and only on timeout, through a logger
	 * throttled to one message per 15 minutes.
	 */
	public void finishTransaction(TxnList<ITxnManager.ITxnInstance> txnList, boolean timedOut, InputBuffer inputBuffer) {
		boolean enqueue=true;
		boolean logged=!timedOut;
		OpalTimestamp txnEndTime=null;

		if (timedOut && !enqueueTransactionOnTimeout) {
			enqueue = false;
		}
		
		ITxnManager.IFinishedTxn finishedTxn=null;
		for (ITxnInstance txnInstance: txnList) {
	        if (Loggers.ELT_WDE.isEnabledFor(5)) {
	        	Loggers.ELT_WDE.debug("TxnManager.finishTransaction (enqueue:"+enqueue+", timedOut: " + timedOut + "): " + txnInstance.getTxnInstanceId());
	        }
	        if (timedOut) {
	        	// txnList.txnEndTime is set only by endTxnInstance, which also removes the list
	        	// from the map, so a list removed by the timeout loop still holds the value given
	        	// at construction here.
	        	if (smSynch!=null) smSynch.notifyInstanceTimedOut(txnInstance, txnList.txnEndTime);
	        	// A timed-out list has no reported end, so the end time comes from the current
	        	// wall clock passed through timeManager, recomputed for each instance.
	        	txnEndTime = timeManager.adjustTime(0,new OpalTimestamp(2,System.currentTimeMillis()));
	        }
	        if (null==txnEndTime) txnEndTime=txnList.txnEndTime;
	        
	        if (null==finishedTxn){
	        	finishedTxn=new FinishedTxnImpl(txnInstance.getTxnInstanceId(), txnEndTime, txnList.bpmModelInfo);
	        }
			if (!logged) {
				if (enqueue) {
					InfrequentLogger.getInfrequentLogger(logger,"DropTransactions",null,
								15 * 60 * 1000).warning("Processing timed out transaction: " +
							txnInstance.getDescription());
				} else {
					InfrequentLogger.getInfrequentLogger(logger,"DropTransactions",null,
								15 * 60 * 1000).warning("Ignoring transaction that has timed out: "+txnInstance.getDescription());
				}
				logged = true;
			}
			// streaming txninstance done
			txnInstance.transactionDone(finishedTxn,enqueue,txnEndTime,timedOut,txnTimeoutDuration,inputBuffer);
		}

		// targetSet is a set, so a target shared by several instances is called once.
		if (enqueue) {
			// now alert the full transaction done
			for (ITxnFinishedTarget target: txnList.targetSet) {
				target.handleFinishedTransaction(finishedTxn);
			}
		}
	}
		
	/**
	 * Adding an instance whose id is already known appends it to the existing list, which keeps
	 * the list alive under fragment-based timeout.
	 */
	public void addTransaction(ITxnInstance txnInstance) {
		if (Loggers.ELT_WDE.isEnabledFor(5))
        {
			Loggers.ELT_WDE.debug("TxnManager.addTransaction: " + txnInstance.getTxnInstanceId());
        }
		
		TxnList txnList = null;
		OpenLongObjectHashMap txnListMap = null;
		String runId = txnInstance.getRunId();
		
		synchronized (runTxnListMap) {
			boolean notifyTimeoutThread = false;
			// The timeout loop waits without a time limit while the map is empty, so the first
			// addition must wake it.
			if (runTxnListMap.size() == 0)
				notifyTimeoutThread = true;
			
			txnListMap = runTxnListMap.get(runId);
			if(null == txnListMap) {
				txnListMap = new OpenLongObjectHashMap(64);
				runTxnListMap.put(runId, txnListMap);
			}
		
			long txnId = txnInstance.getTxnInstanceId();
			txnList = (TxnList)txnListMap.get(txnId);
			if(null == txnList) {
				// FragmentActivityTxnList times out from the latest instance update;
				// CreateTimeTxnList times out from when the first instance arrived, however active
				// the instances stay.
				if (txnTimeoutByFragment) {
					txnList = new FragmentActivityTxnList();
				} else {
					txnList = new CreateTimeTxnList(System.currentTimeMillis());
				}
				txnListMap.put(txnId, txnList);
			} 
			
			if (notifyTimeoutThread)
				runTxnListMap.notify();
		
			// Every instance is added while the map lock is held, so a new list is never seen
			// empty. The list lock is still needed, because getTimeoutBaseTime and
			// getTxnInstanceELTDelay iterate the list under that lock.
			synchronized(txnList) {
				txnList.add(txnInstance);
				txnList.targetSet.add(txnInstance.getFinishTarget());
			}
		}
	}

	/**
	 * Removes the list under the map lock and drops the run's map once it empties, so the timeout
	 * loop can no longer pick the list up; the end time and model info are then attached and the
	 * finish runs on the executor. An unknown id, including one already timed out, is only logged
	 * at level 5.
	 */
	public void endTxnInstance(String runId, long txnInstanceId, OpalTimestamp txnEndTime, BPMModelInfo bpmModelInfo) {
		if (Loggers.ELT_WDE.isEnabledFor(5)) {
			Loggers.ELT_WDE.debug("TxnManager.endTxnInstance: " + txnInstanceId + "(" + ((bpmModelInfo != null) ? bpmModelInfo.toString() : ""));
		}
		
		TxnList txnNodeList =null;
		OpenLongObjectHashMap txnNodeListMap = null;
		synchronized (runTxnListMap) {
			txnNodeListMap = runTxnListMap.get(runId);
			if (txnNodeListMap != null) {
				txnNodeList = (TxnList)txnNodeListMap.get(txnInstanceId);
				txnNodeListMap.removeKey(txnInstanceId);
				if(txnNodeListMap.size() == 0)
					runTxnListMap.remove(runId);
			}
		}
		
		if(null != txnNodeList) {
			txnNodeList.txnEndTime=txnEndTime;
			txnNodeList.bpmModelInfo = bpmModelInfo;
			try {
				correlationExecutor.execute(new TxnEndedTask(txnNodeList));
			} catch (InterruptedException ie) {
				// The list has already left the map at this point, so neither this call nor the
				// timeout loop finishes it.
				this.logger.severe("interrupted trying to register txn end task for "+txnInstanceId);
			}
		} else {
			this.logger.log(5, "trying to end unknown transaction: "+txnInstanceId);
		}
	}
	
	/**
	 * Returns the largest getEventTimeDeviation among the instance's entries, or 0 when the id is
	 * unknown or no value exceeds 0; deviations 30, 120 and 45 give 120.
	 */
	public long getTxnInstanceELTDelay( String runId, long txnInstanceId ) {
		long longestProbeDelay = 0;
		TxnList<ITxnInstance> txnNodeList = null;
		OpenLongObjectHashMap txnNodeListMap = null;
		
		synchronized( runTxnListMap ) {
			txnNodeListMap = runTxnListMap.get(runId);
			if( txnNodeListMap != null ) {
				txnNodeList = (TxnList)txnNodeListMap.get( txnInstanceId );
			} 
		}
		
		if( txnNodeList != null ) {
			synchronized( txnNodeList ) {
				for( ITxnInstance txnInstance : txnNodeList ) {
					long probeDelay = txnInstance.getEventTimeDeviation();
					if( probeDelay > longestProbeDelay ) {
						longestProbeDelay = probeDelay;
					}
				}
			}
		} 
		
		return longestProbeDelay;
	}
	
	public void startTxnTimeoutThread(String threadName) {
		txnTimeoutThread.start(threadName);
	}
	
	public void stopTxnTimeoutThread(boolean waitForStop) throws InterruptedException {
		txnTimeoutThread.stop(waitForStop);
	}
	
	private class TxnTimeoutThread extends StateRunnable {
		private final InputBuffer inputBuffer=new InputBuffer();
		
		/**
		 * One pass of the loop; returns true on every path, including interruption.
		 */
		public boolean implRun() {
			// Starts at the full duration, so the pass never waits longer than txnTimeoutDuration.
			MutableLong timeToWait = new MutableLong(txnTimeoutDuration);
			final List<TxnList> txnListsToRemove = new ArrayList<TxnList>();
			
			synchronized (runTxnListMap) {
				if (runTxnListMap.size() == 0) {
					try {
						// Released by addTransaction's notify; a wake-up with the map still empty
						// just scans nothing.
						runTxnListMap.wait();
					} catch(InterruptedException ie) {
						return true;
					}
				}
				
				if (Loggers.ELT_WDE.isEnabledFor(5))
				{
					Loggers.ELT_WDE.debug("TxnManager.TxnTimeoutThread running.");
				}
				final long currentTime = System.currentTimeMillis();

				Iterator<OpenLongObjectHashMap> txnListMaps = runTxnListMap.values().iterator(); 
				while(txnListMaps.hasNext())
				{
					final OpenLongObjectHashMap txnListMap = txnListMaps.next();

					// Keys are copied first so that removeKey inside the procedure does not
					// disturb the iteration.
					LongArrayList txnListKeys = new LongArrayList(txnListMap.size());
					txnListMap.keys(txnListKeys);
					txnListKeys.forEach( new LongProcedure() {
						public boolean apply( long key ) {
							TxnList txnList = (TxnList) txnListMap.get(key);
							// Example: base time 1,000,000, duration 600,000, now 1,500,000 gives
							// 100,000 ms left, which may shorten the wait; at now 1,700,000 it
							// gives -100,000 and the list expires.
							long sleeptime = txnList.getTimeoutBaseTime() + txnTimeoutDuration - currentTime;
							if( sleeptime <= 0 ) {
								txnListsToRemove.add(txnList);
								txnListMap.removeKey(key);
							} else {
								timeToWait.set(Math.min(timeToWait.longValue(), sleeptime));
							}
							return true;
						}
					} );
					
					if (txnListMap.size() == 0)
						txnListMaps.remove();
				}
			}
			
			// Finishing outside the map lock keeps transactionDone and the finish targets from
			// blocking addTransaction and endTxnInstance.
			for (TxnList txnList: txnListsToRemove) {
				finishTransaction(txnList, true, inputBuffer);				
			}
			
			// running out of the txnListMap synchronization block is ok.. this just determines how long we than wait before we
			// run through the loop again
			synchronized(runTxnListMap) {
				try {
					// Only a configured duration of 0 or less leaves timeToWait non-positive, in
					// which case the next pass starts at once.
					if (0 < timeToWait.longValue()) {
						if (Loggers.ELT_WDE.isEnabledFor(5))
						{
							Loggers.ELT_WDE.debug("TxnManager.TxnTimeoutThread waiting " + timeToWait + "ms.");
						}
						runTxnListMap.wait(timeToWait.longValue());
					}
				} catch(InterruptedException ie) {
					return true;
				}
			}
			return true;
		}
	}


	/**
	 * Single result shared by every instance of one finished list, so the aggregate tree, tree
	 * node and group-by set by one instance are seen by the others.
	 */
	private static class FinishedTxnImpl implements IFinishedTxn
	{
		private final OpalTimestamp txnEndTime;
		private final long txnInstanceId;
		private BPMModelInfo bpmModelInfo;
		private TxnInstanceNode	treeToAggregate;
		private IAggregateTreeNode treeNode;
		private GroupBy groupBy = null;

		public FinishedTxnImpl(long txnInstanceId, OpalTimestamp txnEndTime) {
			this.txnInstanceId = txnInstanceId;
			this.txnEndTime = txnEndTime;
		}
		
		public FinishedTxnImpl(long txnInstanceId, OpalTimestamp txnEndTime, BPMModelInfo bpmModelInfo ) {
			this.txnInstanceId = txnInstanceId;
			this.txnEndTime = txnEndTime;
			this.bpmModelInfo = bpmModelInfo;
		}
		
		public long getTxnInstanceId() {
			return txnInstanceId;
		}
		
		public OpalTimestamp getTxnEndTime() {
			return txnEndTime;
		}

		public BPMModelInfo getBPMModelInfo() {
			return bpmModelInfo;
		}

		@Override
		public ITxnInstanceNode getTreeToAggregate() {
			return treeToAggregate;
		}

		@Override
		public ITxnInstanceNode getTreeToAggregate(OpalTimestamp txnEndTime, boolean timedOut, ITxnInstanceNode txnNode) {
			// The first caller's node, end time and timeout flag fix the copied tree; later calls
			// return that copy and ignore their arguments.
			if (null == treeToAggregate) {
				treeToAggregate=new TxnInstanceNode( (TxnInstanceNode)txnNode);
				treeToAggregate.txnEndTime = txnEndTime;
				treeToAggregate.timedOut = timedOut;
			}
			return getTreeToAggregate();
		}
		
		public IAggregateTreeNode getTreeNode() {
			return treeNode;
		}

		public void setTreeNode(IAggregateTreeNode treeNode) {
			this.treeNode = treeNode;
		}

		public GroupBy getGroupBy() {
			return groupBy;
		}

		public void setGroupBy(GroupBy groupBy) {
			this.groupBy = groupBy;
		}		
	}
	
	/**
	 * The list's own monitor guards its contents, since the timeout loop and
	 * getTxnInstanceELTDelay iterate it while addTransaction may append.
	 */
	private static abstract class TxnList<T extends ITxnInstance> extends LinkedList<T> {
		public OpalTimestamp txnEndTime=new OpalTimestamp();
		public Set<ITxnFinishedTarget> targetSet = new HashSet<ITxnFinishedTarget>();
		public BPMModelInfo bpmModelInfo;
		
		public abstract long getTimeoutBaseTime();
	}
	
	private static class CreateTimeTxnList extends TxnList<ITxnInstance> {
		public long createTime;
		
		public CreateTimeTxnList(long createTime) {
			this.createTime = createTime;
		}		

		@Override
		public long getTimeoutBaseTime() {
			return createTime;
		}
	}
	
	private static class FragmentActivityTxnList extends TxnList<ITxnInstance> {
		@Override
		public long getTimeoutBaseTime() {
			// The maximum getLastUpdateTime over all instances, so an update to any instance
			// pushes the whole list's timeout back.
			long ret = Long.MIN_VALUE;
			synchronized (this) {
				for (ITxnInstance instance: this) {
					ret = Math.max(ret, instance.getLastUpdateTime());
				}
			}
			return ret;
		}
	}
	
	/**
	 * Runs on the correlation executor with a fresh InputBuffer per task, whereas the timeout loop
	 * reuses its single buffer across passes.
	 */
	private class TxnEndedTask implements Runnable
	{
		private final TxnList txnNodeList;
		
		public TxnEndedTask(TxnList txnNodeList)
		{
			this.txnNodeList = txnNodeList;
		}
		
		public void run()
		{
			finishTransaction(txnNodeList, false, new InputBuffer());
		}
	}	
}
