/*
 * Connects the aggregation pipeline to the probe's online cache. Instance trees and LWMD data go
 * to the instance tree aggregator, which setInstanceTreeAggregator must supply before
 * addInstanceTree or aggregateLWMD with LWMD data is called. Aggregate buckets are stored in the
 * cache under the trends root. Selected fragment instances are wrapped as simple instance nodes
 * and stored under the trees root, followed by the path of the traverser level. Several listener
 * callbacks have empty bodies, and transaction buckets raise UnsupportedOperationException.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IInstanceSelection;
import com.melsaro.diagnostics.common.data.graph.ISimpleInstanceNode;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeRecord;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.onlinecache.BaseCacheStructure;
import com.melsaro.diagnostics.ec.aggregaterollup.BaseInstanceTreeAggregator;
import com.melsaro.diagnostics.ec.aggregaterollup.EcInstanceTreeAggregator;
import com.melsaro.diagnostics.ec.aggregaterollup.IAvailabilityCalculationListener;
import com.melsaro.diagnostics.ec.aggregaterollup.IOnlineCacheAdapter;
import com.melsaro.diagnostics.ec.api.IAggregateableObject;
import com.melsaro.diagnostics.ec.api.ITxnInstanceNode;
import com.melsaro.diagnostics.ec.api.ITxnInstanceOnlineCache;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.lwmd.LWMDData;
import com.melsaro.diagnostics.probe.onlinecache.IProbeCache;

import java.util.ArrayList;

public class OnlineCacheAdapter implements ITxnInstanceOnlineCache,
		IOnlineCacheAdapter, IAvailabilityCalculationListener
{
	/**
	 * Holds null until setInstanceTreeAggregator is called; addInstanceTree and the LWMD-data
	 * overload of aggregateLWMD dereference it.
	 */
	private EcInstanceTreeAggregator instanceTreeAggregator;
	private final ProbeAggregatorSymbolManager symbolManager;

	@PicoReference
	private final IProbeCache probeCache;
	
	public OnlineCacheAdapter(IProbeCache probeCache)
	{
		this.probeCache = probeCache;
		// Built once from the cache's factory and handed out unchanged by getSymbolManager.
		symbolManager =  new ProbeAggregatorSymbolManager(probeCache.getFactory());
	}
	
	/**
	 * Passes the timestamp, tree and tier flag through unchanged and reports success without
	 * inspecting any result from the aggregator.
	 */
	public boolean addInstanceTree(long tracebackTimestamp,
			ITxnInstanceNode instanceTreeRoot, boolean leastPrecisionTier)
	{
		instanceTreeAggregator.aggregateFromEc(tracebackTimestamp,
				instanceTreeRoot, leastPrecisionTier);
		return true;
	}

	public void aggregateLWMD(long bucketTimestamp, LWMDData lwmdData)
	{
		instanceTreeAggregator.aggregateLWMD(bucketTimestamp, lwmdData);
	}

	public boolean addBucket(final long traceTimestamp,
			final IAggregateTreeNode aggregateTreeRoot,
			final String databasePostfix,
			final IAggregationContext.IAggregationListener callback)
	{
		// The path holds one element, the trends root, so each aggregate tree is placed directly
		// beneath it; the method returns true whatever the cache does.
		ArrayList<INodeData> path = new ArrayList<INodeData>();
		path.add(BaseCacheStructure.TRENDS_PATH);
		probeCache.addNode(aggregateTreeRoot, path, traceTimestamp, callback);
		return true;
	}

	public boolean addTxnBucket(final long traceTimestamp,
			final IAggregateTreeNode aggregateTreeRoot,
			final String databasePostfix,
			final IAggregationContext.IAggregationListener callback,
			final String txnInstanceId)
	{
		throw new UnsupportedOperationException();
	}
	
	public ISymbolManager getSymbolManager()
	{
		return symbolManager;
	}

	public void updateRunKeepAliveTime(AggregateTreeNode groupByNode)
	{
		
	}

	public void dataReceived(GroupBy groupBy, ProbeGroupData probeGroup,
			ProbeData probe)
	{

	}

	public void aggregateLWMD(long col, IAggregateableObject aggT)
	{
		
	}

	public void setInstanceTreeAggregator(
			BaseInstanceTreeAggregator instanceTreeAggregator)
	{
		// The cast accepts only an EcInstanceTreeAggregator; any other BaseInstanceTreeAggregator
		// subclass raises ClassCastException here.
		this.instanceTreeAggregator = (EcInstanceTreeAggregator) instanceTreeAggregator;
	}

	/**
	 * Returns false and stores nothing when level is null. Otherwise it wraps the fragment in a
	 * lazy instance node, builds the cache path from the level, and returns the cache's result.
	 */
	public boolean addEcInstanceTree(
			final BaseInstanceTreeAggregator.FragmentInstanceData instanceData, // the actual instance
			final ITreeTraverser.Level level,
			final IURIAggregator uriAggregator)
	{
		if (level == null){
			return false;
		}
		// Each accessor reads instanceData.fragmentNode when called rather than copying values, so
		// the answers follow the fragment node's state at that moment.
		ISimpleInstanceNode instance = new ISimpleInstanceNode()
		{
			public boolean isCrossVMTagged()
			{
				return instanceData.fragmentNode.traceInstanceTree();
			}

			public boolean isOnDemandTagged()
			{
				return instanceData.fragmentNode.isUserTagged();
			}

			public boolean hasSoapFault()
			{
				// A SOAP fault is reported exactly when soapFaultData is non-null;
				// getSoapFaultCode relies on this check before it dereferences the data.
				return (null != instanceData.fragmentNode.soapFaultData);
			}

			public String getSoapFaultCode()
			{
				if (hasSoapFault())
				{
					// The fault code is resolved through the originating probe's symbol table.
					return instanceData.fragmentNode.soapFaultData
							.getFaultCode(instanceData.probeInfo.symbolTable);
				}
				else
					return null;
			}

			public int getFragmentFirstExceptionCode()
			{
				String exception = instanceData.fragmentNode
						.getFirstExceptionType();
				return IInstanceSelection.ExceptionEncoder.codeFor(exception);
			}

			// Converts the fragment into a full instance tree and installs it in the record, then
			// ORs in flag bits: 4 when makePET is set, 16 when the fragment is on-demand tagged,
			// and 64 when it makes remote calls and has a first-hop correlator. For example, an
			// on-demand-tagged fragment with makePET set ends with bits 4 and 16 both set.
			public void instanceSelected(InstanceTreeRecord instanceRoot,
					boolean makePET, IInstanceNode oldInstanceTreeRoot)
			{
				InstanceTreeNode instanceTreeNode = instanceData.fragmentNode
						.convertToInstanceTree(uriAggregator,
								instanceData.probeInfo);

				instanceRoot.setInstance(instanceTreeNode);
				if (makePET)
				{
					instanceTreeNode.addFlagBits(4);
					
					// The cross-VM origin prefers the business-transaction start identifiers and
					// falls back to the topology identifiers; the result can still be null after
					// the first-hop fallback below.
					String crossVmOrigin = (instanceData.fragmentNode.bizTxnStartIdentifiers != null) ? instanceData.fragmentNode.bizTxnStartIdentifiers
							: instanceData.fragmentNode.topologyIdentifiers;

					// Fall back to the first hop correlator when neither
					// identifier is available
					if (null == crossVmOrigin)
					{
						crossVmOrigin = instanceData.fragmentNode.firstHopCorrelator;
					}
					
					// The level check skips building the concatenated message when the Correlation
					// logger would drop it.
					if (LoggerManager.getLogger("Correlation").isEnabledFor(5)) {
						LoggerManager.getLogger("Correlation").debug("crossVmOrigin: "+crossVmOrigin+"@"+instanceData.probeInfo.getOID());
					}
					// The origin is recorded under the "xvmo+" attribute even when it is null.
					instanceTreeNode.setInvAttribute(
							"xvmo+",
							crossVmOrigin);
				}
				if (isOnDemandTagged())
				{
					instanceTreeNode.addFlagBits(16);
				}
				if (instanceData.fragmentNode.makesRemoteCalls() &&
						instanceData.fragmentNode.firstHopCorrelator != null)
				{
					instanceTreeNode.addFlagBits(64);
				}
			}

			public void postProcessSelectedInstance(long startTime,
					IDBConnectionStringMask dbConnectionStringMask)
			{

			}

			public long getTotalTime()
			{
				return instanceData.fragmentNode.getLatency();
			}

			public long getStartTime()
			{

				return instanceData.fragmentNode.getFragmentStartTime();
			}

			public boolean didTimeOut()
			{
				return false;
			}

			public long getCpuTime()
			{
				return instanceData.fragmentNode.getCpuTime();
			}

			public long getCpuTimeCount()
			{
				// Counts one sample when CPU time is zero or positive and none when it is
				// negative; for example, a CPU time of -1 gives a count of 0.
				return getCpuTime() >= 0 ? 1 : 0;
			}

			public boolean wasExceptionThrown()
			{
				return instanceData.fragmentNode.getFirstExceptionType() != null;
			}

			public boolean isForAggregationOnly()
			{
				// A fragment already marked as sent is reported as being for aggregation only.
				return instanceData.fragmentNode.markedAsSent;
			}
		};
		// The path starts with the trees root and then lists the node data of each level in the
		// order level.getPath() returns them.
		final ArrayList<INodeData> path = new ArrayList<INodeData>();
		path.add(BaseCacheStructure.TREES_PATH);
		for (ITreeTraverser.Level rep : level.getPath())
		{
			final INodeData nodeData = rep.getNodeData();
			path.add(nodeData);
		}
		// The fragment end time is divided by 1000 before it is stored; for example, 1500000
		// becomes 1500.
		return probeCache.addInstanceNode(instance, path,
				(instanceData.fragmentNode.getFragmentEndTime() / 1000L),
				false);
	}
}
