package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ISimpleInstanceNode;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.datastore.DataStore;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * interface defining abstraction for different types of the probe caches,
 * e.g. Map or Tree caches
 * 
 */
public interface IProbeCache extends DataStore {

	/**
	 * returns context for given parent node path
	 * 
	 * @param nodeDataArray
	 * @return
	 */
	public ProbeCacheContext getContext(ArrayList<INodeData> nodeDataArray);

	/**
	 * Add aggregate node
	 * 
	 * @param actualNode
	 * @param timestamp
	 */
	public void addNode(IAggregateTreeNode actualNode, long timestamp);

	/**
	 * Add aggregate node
	 * 
	 * @param node
	 * @param parentPathNodes
	 * @param timestamp
	 */
	public void addNode(IAggregateTreeNode node,
			ArrayList<INodeData> parentPathNodes, long timestamp);

	/**
	 * Add aggregate node
	 * 
	 * @param node
	 * @param parentPathNodes
	 * @param timestamp
	 * @param aggListener
	 */
	public void addNode(IAggregateTreeNode node,
			ArrayList<INodeData> parentPathNodes, long timestamp,
			IAggregationContext.IAggregationListener aggListener);

	/**
	 * Add a leaf node. This just gets added to the cache, but the Transactions are not used to create any
	 * aggregates in the cache.
	 *
	 * @param node
	 * @param parentPathNodes
	 * @param timestamp
	 * @param doInstances if we should add instance nodes.
	 *
	 * @return returns true if the cache context has instance record enabled
	 */
	public boolean addInstanceNode(ISimpleInstanceNode node,
			ArrayList<INodeData> parentPathNodes, long timestamp, boolean doInstances);

    /**
     * Add a leaf node. This just gets added to the cache, but the Transactions are not used to create any
     * aggregates in the cache.
     *
     * @param node
     * @param parentPathNodes
     * @param timestamp
     * @param doInstances if we should add instance nodes.
     *
     * @return returns true if the cache context has instance record enabled
     */
    public boolean addInstanceNode(IInstanceNode node,
			ArrayList<INodeData> parentPathNodes, long timestamp, boolean doInstances);
	
	/**
	 * sets info on given node
	 * 
	 * @param pathNodes
	 * @param info
	 */
	public void setInfo(ArrayList<INodeData> pathNodes, Map<String, Object> info, long timestamp);

    /**
     * @param pathNodes
     * @return
     */
	public IRecord getActualRecord(ArrayList<INodeData> pathNodes);

	/**
	 * returns data matching query <i>query</i>
	 * 
	 * @param query
	 * @return
	 * @throws IOException
	 */
	public List<IQueryResult> getCacheData(ProbeDataQuery query) throws IOException;

	/**
	 * returns factory responsible for creating NodeData objects matching this
	 * cache implementation
	 * 
	 * @return
	 */
	public NodeDataFactory getFactory();

	/**
	 * possible early call for this cache to clean up groupBy nodes
	 *
	 * @param query
	 */
	public void cleanUpNodes(GroupBy query);

	/**
	 * performs update while holding a record lock
	 *
	 * @param pathNodes
	 * @param cachedRecord
	 * @param timestamp
	 * @param param
	 * @param updater
	 */
	public void whileLocked(ArrayList<INodeData> pathNodes,
							IRecord cachedRecord, long timestamp,
							Object param, Updator updater);

	/**
	 * interface for updaters
	 *
	 */
	public interface Updator {
		/**
		 * performs update while holding a record lock
		 *
		 * @param record
		 * @param timestamp
		 * @param param
		 */
		public void updateWhileLocked(IRecord record, long timestamp,
				Object param, IAggregationContext context);
	}

}
