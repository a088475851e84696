package com.melsaro.diagnostics.ec.aggregation;

import cern.colt.function.IntObjectProcedure;
import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.data.bucket.BucketSet;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.tinymaps.IntMapIterator;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.IMethodNode;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.api.INodeTrimmer;
import com.melsaro.diagnostics.ec.api.ITxnBucket;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;
import com.melsaro.diagnostics.ec.tree.RollupTxnAggregateNode;
import com.melsaro.diagnostics.ec.tree.TxnAggregateNode;
import com.melsaro.diagnostics.ec.tree.TxnNode;
import com.melsaro.diagnostics.ec.util.AggregationUnit;

import java.util.Iterator;

/**
 * wraps a bucket of transactions of one type. keeps track of info such
 * as txn type and the transactions within.
 */
public class TxnBucket extends Bucket implements ITxnBucket, INodeTrimmer, INode {
	static final String METRIC_DESCRIPTION_NODE_COUNT = "metric.description.txnbucket.node.count";
	static final String METRIC_DESCRIPTION_FRAGMENT_COUNT = "metric.description.txnbucket.fragment.count";
	
	public int txnType;

	public static final byte NOTIFY_SM = 0;
	public static final byte WAITING_FOR_SM = 1;
	public static final byte RECEIVED_DATA = 2;    
	public byte pendingSMState = NOTIFY_SM;
	
	protected OpenIntObjectHashMap txnIdToTreeMap;

	/**
	 * A procedure you can use in conjunction with Txn Bucket. It gives
	 * you an additional method - an endofBucketMessage, to let you know
	 * that you've finished processing every transaction node in this
	 * bucket
	 *
	 */
	public static interface ITxnBucketProcedure extends IBucketProcedure{
		public void endOfBucketMsg(TxnBucket bucket);
	}

	private int trimDepth = Integer.MAX_VALUE;

	// 2 = trim self
	private int depthTrimLevel = 2;

	private long latencyThreshold = -1;

	private boolean trimLatencyByPercent = true;

	private int latencyTrimLevel = 2;


	public final LongCounterMetric nodeCounter;

	public final LongCounterMetric fragmentCounter;    
        
        
        
	public TxnBucket(BucketSet bucketSet, int type, OpalTimestamp startTime,  long duration, long timeoutDuration, PropertiesUtil properties) {
		super(bucketSet, startTime, duration, timeoutDuration);
		txnType = type;
		txnIdToTreeMap = new OpenIntObjectHashMap();

		//Configure trimming
		configureTrimming(properties);

		IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

		nodeCounter = new LongCounterMetric("total","nodes",resourceManager.getString(METRIC_DESCRIPTION_NODE_COUNT));

		fragmentCounter = new LongCounterMetric("total","fragments",resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_COUNT));
	}

	public int getTxnType() {
		return txnType;
	}

	/**
	 * @return the bucket start time
	 */
	public OpalTimestamp getStartTime() {
		return startTime;
	}

	public OpalTimestamp getLocalAdjustedTime(OpalTimestamp timeStamp) {
		if(bucketSet != null) {
			return ((TxnBucketSet) bucketSet).getLocalAdjustedTime(timeStamp);
		}
		else {
			return timeStamp;
		}
	}
        
	private void configureTrimming(PropertiesUtil properties) {
		//Trimming allowed only in 1st level transaction buckets 
		if (TxnType.isFirstLevelBucket(txnType)) {
			boolean latency = false;
			boolean relative = false;
			String type = properties.getProperty_nolog("trimming.type", "none");
			if (!type.equals("none")) {
				String mode = properties.getProperty("trimming.mode", "self");
				int trimLevel = -1;
				if (mode.equals("self")) {
					trimLevel = 2;
				} else if (mode.equals("children")){
					trimLevel = 1;
				} else {
					trimLevel = 2;
				}
				if (type.equals("depth")) {
					int depth = properties.getProperty("trimming.value", 10);
					configureDepthTrimming(depth,trimLevel);
				} else if (type.equals("relative")) {
					latency = true;
					relative = true;					
				} else if (type.equals("absolute")) {
					latency = true;					
				} else {
					latency = false;
				}
				if (latency) {
					// trimming.value is shared by all trimming types: 10 is the depth default and
					// 3 the latency default.
					long threshold = properties.getProperty("trimming.value", 3L);
					configureLatencyTrimming(relative,threshold,trimLevel);
				}
			}
		}		
	}

	public void configureDepthTrimming(int depth, int trimLevel) {
		trimDepth = depth;
		depthTrimLevel = trimLevel;
	}

	public void configureLatencyTrimming(boolean byPercent, long threshold, int trimLevel) {

		if( !byPercent ) {
			// Absolute thresholds are given in seconds and stored as milliseconds, so
			// trimming.value 3 becomes 3000; a percent threshold is kept as given.
			latencyThreshold = threshold * 1000;
		} else {
			latencyThreshold = threshold;
		}

		trimLatencyByPercent = byPercent;
		latencyTrimLevel = trimLevel;
	}

	/**
	 * Get the txn node associated with the id, create one if required
	 * 
	 * @param txnId
	 * @return txn node
	 */

	public synchronized TxnAggregateNode getTxnNode(int txnId) {
		// Lookup and insertion run under the bucket's lock so two callers for one txnId never
		// create two nodes.
		TxnAggregateNode txnNode = (TxnAggregateNode) txnIdToTreeMap.get(txnId);
		if (null == txnNode) {
			txnNode = createTxnAggregateNode(txnId,txnType);
			// Every new node ends at the bucket's close time, not at the time of any one
			// transaction.
			txnNode.txnEndTime = new OpalTimestamp(startTime.environment,getBucketCloseTime());
			txnIdToTreeMap.put(txnId, txnNode);
		}
		return txnNode;
	}

	/**
	 * 
	 * @param txnId
	 * @param txnType
	 * @return TxnAggregateNode based on the txnType
	 */
	private TxnAggregateNode createTxnAggregateNode(int txnId,int txnType) {
		switch(txnType) {
		// TZ_VU_TYPE needs the rollup form of the aggregate node; every other type uses the plain
		// node.
		case TxnType.TZ_VU_TYPE:
			return new RollupTxnAggregateNode(txnId,txnType);
		}
		return new TxnAggregateNode(txnId, txnType);
	}
        
	/**
	 * executes a user-defined function for each data value in this bucket
	 * 
	 * @param procedure
	 */
	public void forEachValue(final IBucketProcedure procedure) {
		txnIdToTreeMap.forEachPair(new IntObjectProcedure() {
			public boolean apply(int key, Object value) {
				procedure.processData(TxnBucket.this, (TxnAggregateNode) value);
				return true;
			}
		});
		// endOfBucketMsg is sent only after every node has been passed to processData.
		if(procedure instanceof ITxnBucketProcedure ) {
			((ITxnBucketProcedure)procedure).endOfBucketMsg(this);
		}
	}


	public void enqueueTxns(final MonitoredQueue aggregationQueue,
			final int newTxnType, final boolean wrapTxn) {
		txnIdToTreeMap.forEachPair(new IntObjectProcedure() {
			public boolean apply(int key, Object val) {
				TxnNode txnNode = (TxnNode) val;
				// A wrapped node keeps its own txnType and travels inside an AggregationUnit; an
				// unwrapped one has its txnType overwritten in place.
				if (wrapTxn) {
					aggregationQueue.enqueue(new AggregationUnit(txnNode,
							newTxnType), true, false);
				} else {
					txnNode.txnType = newTxnType;
					aggregationQueue.enqueue(txnNode, true, false);
				}
				return true;
			}
		});
	}

	public int getTrimLevel(IMethodNode method, int depth,
			IFragmentNode fragmentNode) {
		// The depth check runs first, so a node at or past trimDepth gets depthTrimLevel even when
		// latency trimming would also apply.
		if (depth >= trimDepth) return depthTrimLevel;
		// A threshold of zero or less turns latency trimming off; -1 is the value left when it was
		// never configured.
		if (latencyThreshold > 0) {
			if (trimLatencyByPercent) {
				// The method's share of its fragment's latency, in percent: a 20 method in a 400
				// fragment gives 5.0, which a threshold of 10 trims.
				double pct = 
					(method.getLatency()/ (double) fragmentNode.getLatency()) * 100.0;
				if (pct < latencyThreshold) {
					return latencyTrimLevel;
				}
			} else {
				if (method.getLatency() < latencyThreshold) {
					return latencyTrimLevel;
				}
			}
		}
		// 0 means keep the node; 1 trims its children and 2 trims the node itself, per the mode
		// parsing in configureTrimming.
		return 0;
	}

	/**
	 * the string representation of the bucket type and its times
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(TxnType.getTypeString(txnType));
		buf.append(" starttime: ").append(startTime);
		buf.append(" creationtime: ").append(creationTime);
		buf.append(" timeoutTime: ").append(timeoutTime);
		buf.append(" closeTime: ").append(getBucketCloseTime());
		return buf.toString();
	}

	public void reaggregate(final MonitoredQueue aggregationQueue) {
		//Re-queue the transactions of this bucket under other types
		switch (txnType) {
		// The unwrapped SUMMARY_TREE_TYPE pass comes first; after it the nodes carry that type, and
		// the wrapped passes then enqueue those same nodes again under other types.
		case TxnType.SUMMARY_VU_TYPE:
			//Send everything through unwrapped as SUMMARY_TREE_TYPE
			enqueueTxns(aggregationQueue,TxnType.SUMMARY_TREE_TYPE,false);
			//Send LR_OFFLINE_TYPE, TZ_VU_TYPE now wrapped as AggregationUnit
			enqueueTxns(aggregationQueue,TxnType.LR_OFFLINE_TYPE,true);
			enqueueTxns(aggregationQueue,TxnType.TZ_VU_TYPE,true);
			break;
		case TxnType.SUMMARY_VU_SR_TYPE:
		// SUMMARY_VU_SR_TYPE and SUMMARY_RU_TYPE share one path, re-queued as SUMMARY_TREE_TYPE,
		// then wrapped as LR_OFFLINE_SR_TYPE and TZ_RU_TYPE.
		case TxnType.SUMMARY_RU_TYPE:
			//Send everything through unwrapped as SUMMARY_TREE_TYPE
			enqueueTxns(aggregationQueue,TxnType.SUMMARY_TREE_TYPE,false);
			//Send LR_OFFLINE_SR_TYPE, TZ_RU_TYPE now wrapped as AggregationUnit
			enqueueTxns(aggregationQueue,TxnType.LR_OFFLINE_SR_TYPE,true);
			enqueueTxns(aggregationQueue,TxnType.TZ_RU_TYPE,true);
			break;
		// Other types are not re-queued.
		default:
		}
	}

	public void removeMetrics() {
		// Only the active totals drop this bucket's counters here; the total counters drop them in
		// TxnBucketSet.removeBucket.
		if (null != bucketSet) {
			((TxnBucketSet) bucketSet).activeNodeCounter.removeMetric(nodeCounter);
			((TxnBucketSet) bucketSet).activeFragmentCounter.removeMetric(fragmentCounter);
		}
	}
        
	public INode getParent() {
		// A bucket is the root of its transaction tree, so it has no parent.
		return null;
	}

	public Iterator childIterator() {
		return new IntMapIterator(txnIdToTreeMap);
	}

	public int childCount() {
		return txnIdToTreeMap.size();
	}  
	
	public void clearBucket() {
		txnIdToTreeMap.clear();
	}

}
