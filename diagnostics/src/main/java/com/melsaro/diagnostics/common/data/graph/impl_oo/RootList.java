/*
 * Keeps one AggregateTreeNode as the root of a call tree and serves as the aggregation context for
 * every node created under it. createNode and createRecord decide each new node's type and record
 * type: direct children of the roots get a RootAggregateRecord that also tracks worst instances,
 * and deeper nodes get a plain AggregateTimedRecord. Queries walk the tree by handing one of the
 * private traversers to TreeTraversal, and the traverser fills the collection that is returned.
 * getFlatRecordList merges records across the whole tree by node data and caches the result.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds a tree of root nodes and acts as the aggregation context used
 * to aggregate records into it.
 */
public class RootList implements Serializable, IAggregationContext
{

	static final long serialVersionUID = 9139762976670021578L;

	/**
	 * Read each time createRecord runs, so a change affects only root records created afterwards.
	 */
	public static int WORST_INSTANCE_TOP_N = 3;

	/**
	 * All spans contained by this object are stored here
	 */
	private final ITreeNode roots;

	/**
	 * Constructor
	 */
	public RootList(INodeData data)
	{
		// Passing this as the context makes nodes created under the root come back through
		// createNode and createRecord below.
		roots = new AggregateTreeNode(data, this);
	}

	public ITreeNode getRoots()
	{
		return roots;
	}

	public ITreeNode createChildNode(INodeData nodeData)
	{
		return roots.createChildNode(nodeData, this);
	}

	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.data.graph.IAggregationContext#createNode(com.melsaro.diagnostics.common.io.INodeData, com.melsaro.diagnostics.common.data.graph.INode)
	 */
	public IAggregateNode createNode(INodeData data, final INode parent)
	{
		return new AggregateTreeNode(data,parent,this);
	}

	/**
	 * Every node is aggregated; this context never filters.
	 */
	public boolean shouldAggregateNode(ITreeNode treeNode, IAggregateLevel parent)
	{
		return true;
	}

	public IAggregationListener[] getAggregationListeners()
	{
		// Returns null rather than an empty array, so callers must test for null before looping.
		return null;
	}

	public void setCurrentAggregateLevel(IAggregateLevel level)
	{
	}

	public IAggregateLevel getCurrentAggregateLevel()
	{
		return null;
	}

	public IAggregateRecord createRecord(IAggregateNode node, final INode parent)
	{
		// A null parent or the roots node as parent marks a top-level node. Only these get the
		// worst-instance tracking; every deeper node gets a plain timed record.
		if (null == parent || parent == roots)
		{
			return new RootAggregateRecord(node, WORST_INSTANCE_TOP_N);
		}
		else
		{
			return new AggregateTimedRecord(node);
		}
	}

	/**
	 * returns an Iterator of ITreeNodes (spans) that are top level
	 * @see com.melsaro.diagnostics.common.data.graph.ITreeNode#getChildIterator()
	 */
	public Iterator getChildIterator()
	{
		return roots.getChildIterator();
	}

	/**
	 * Transient, so it is not serialized and is rebuilt on first use after deserialization. Once
	 * built it is kept and not recomputed when the tree changes.
	 */
	private transient Collection<IAggregateRecord> flatRecordList = null;

	/**
	 * Returns all the IRecords in this RootList, aggregated by java class type and NodeData name
	 *
	 * @return Collection of IAggregateRecords of, uhm, aggregated records
	 */
	public synchronized Collection<IAggregateRecord> getFlatRecordList()
	{
		if (null == flatRecordList)
		{
			// If the walk overflows the stack, the cache stays null, this call returns null, and
			// the next call tries again.
			try
			{
				Map<String,IAggregateRecord> aggregateMap = new HashMap<String,IAggregateRecord>();
				flattenCalls(aggregateMap);
				// The map's values become the cache behind a read-only view, so callers can't
				// alter the cached records.
				flatRecordList = Collections.unmodifiableCollection(aggregateMap.values());
			}
			catch (StackOverflowError soe)
			{
				System.err.println("STACK overflow grabbing all the records.");
			}
		}
		return flatRecordList;
	}

	public Set<ITreeNode> getRootNodesFor(IRecord record)
	{
		Set<ITreeNode> returnSet = new HashSet<ITreeNode>();
		INodeData data = record.getData();
		// Constructing the TreeTraversal is the only step; the traverser adds each matching node's
		// top-level ancestor to returnSet.
		new TreeTraversal(roots, new RootNodeTreeTraverser(data,returnSet, roots));
		return returnSet;
	}

	public SortedSet getMatchingNodes(IRecord record)
	{
		// Use TreeSet so the matching nodes are kept sorted by record value
		SortedSet returnSet = new TreeSet(new MatchingComparator());
		INodeData data = record.getData();
		new TreeTraversal(roots, new MatchingNodesTraverser(data,returnSet, roots));
		return returnSet;
	}

	/**
	 * Private method, used by {@link #getFlatRecordList()}.
	 * @param aggregateMap A map of IAggregate records keyed by the NodeData class and name.
	 */
	private void flattenCalls(Map<String,IAggregateRecord> aggregateMap)
	{
		new TreeTraversal(roots, new FlattenCallsTraverser(aggregateMap, roots));
	}

	private static class RootNodeTreeTraverser implements ITreeTraverser
	{
		/**
		 * Holds the most recently entered depth-1 node. It relies on each node being entered after
		 * its depth-1 ancestor and before the next depth-1 node, so a match deep down is credited
		 * to the right top-level node.
		 */
		ITreeNode rootNode = null;
		private final INodeData data;
		private final Set<ITreeNode> returnSet;
		private final ITreeNode roots;

		public RootNodeTreeTraverser(INodeData data, Set<ITreeNode> returnSet, ITreeNode roots)
		{
			this.data = data;
			this.returnSet = returnSet;
			this.roots = roots;
		}

		public Level enterNode(ITreeNode node, Level parent)
		{
			// The roots node gets depth 0, so its children get depth 1. Example: roots (0), child
			// A (1, so rootNode = A), A's child B (2). If B matches, A is added.
			if (node == roots || null == parent)
			{
				// on to next node
				return new RootLevel(node, parent, 0);
			}

			RootLevel parentLevel = (RootLevel) parent;
			int depth = parentLevel.depth + 1;
			if (1 == depth)
			{
				// remember this as the first level
				rootNode = node;
			}

			if (node.getData().equals(data))
			{
				IRecord record = node.getRecord();
				// A node with an aggregate record counts only if the count is above zero. A node
				// with any other record type counts whenever its data matches.
				if (!(record instanceof IAggregateRecord)
					|| 0 < ((IAggregateRecord) record).getCount())
				{
					// Being a Set, returnSet holds a top-level node once even when several of its
					// descendants match.
					returnSet.add(rootNode);
				}
			}

			return new RootLevel(node, parent, depth);
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.data.graph.ITreeTraverser#exitNode(com.melsaro.diagnostics.common.data.graph.ITreeTraverser.Level)
		 */
		public boolean exitNode(Level level)
		{
			return false;
		}
	}

	private static class MatchingComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			INode n1 = (INode) o1;
			INode n2 = (INode) o2;
			// Nodes are ordered by record value; distinct nodes with equal values are ordered by
			// identity so that none of them is dropped from the set.
			if (n1 == n2)
			{
				return 0;
			}
			// Ascending by record value, so the set's first element is the matching node with the
			// lowest value.
			double v1 = n1.getRecord().getValue();
			double v2 = n2.getRecord().getValue();
			if (v1 < v2)
			{
				return -1;
			}
			if (v1 > v2)
			{
				return 1;
			}
			int h1 = System.identityHashCode(n1);
			int h2 = System.identityHashCode(n2);
			return h1 < h2 ? -1 : (h1 > h2 ? 1 : 0);
		}
	}

	private static class MatchingNodesTraverser implements ITreeTraverser
	{
		private final INodeData data;
		private final SortedSet<ITreeNode> returnSet;
		private final ITreeNode roots;

		public MatchingNodesTraverser(INodeData data, SortedSet<ITreeNode> returnSet, ITreeNode roots)
		{
			this.data = data;
			this.returnSet = returnSet;
			this.roots = roots;
		}

		public Level enterNode(ITreeNode node, Level parent)
		{
			// Nothing here depends on depth, so a match is taken at any level below the roots.
			if (node == roots)
			{
				return null;
			}
			if (node.getData().equals(data))
			{
				IRecord record = node.getRecord();
				if (!(record instanceof IAggregateRecord)
					|| 0 < ((IAggregateRecord) record).getCount())
				{
					returnSet.add(node);
				}
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.data.graph.ITreeTraverser#exitNode(com.melsaro.diagnostics.common.data.graph.ITreeTraverser.Level)
		 */
		public boolean exitNode(Level level)
		{
			return false;
		}

	}

	private static class RootLevel extends ITreeTraverser.Level
	{
		/**
		 * Distance from the roots node, which is depth 0.
		 */
		int depth;
		public RootLevel(ITreeNode treeNode, ITreeTraverser.Level parent, int depth)
		{
			super(treeNode,parent);
			this.depth = depth;
		}
	}

	private static class FlattenCallsTraverser implements ITreeTraverser
	{
		private final Map<String,IAggregateRecord> aggregateMap;
		private final ITreeNode roots;

		public FlattenCallsTraverser(Map<String,IAggregateRecord> aggregateMap, ITreeNode roots)
		{
			this.aggregateMap = aggregateMap;
			this.roots = roots;
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.data.graph.ITreeTraverser#enterNode(com.melsaro.diagnostics.common.data.graph.ITreeNode, com.melsaro.diagnostics.common.data.graph.ITreeTraverser.Level)
		 */
		public Level enterNode(ITreeNode node, Level parent)
		{
			if (node == roots)
			{
				return null;
			}
			// The key joins the data's class string and its name. RemoteMethodData also appends
			// the display name, so remote calls with the same name but different display names
			// stay in separate entries.
			String name = node.getData().getClass() + node.getData().getName();
			if (node.getData() instanceof RemoteMethodData) {
			  name = name + node.getData().getDisplayName();
			}
			// Every non-root node with the same key merges into one FlatTimedAggregateRecord,
			// which is made on the key's first occurrence. The cast below needs each node record
			// to be an IAggregateTimedRecord, or a ClassCastException ends the walk.
			IAggregateRecord record = aggregateMap.get(name);
			if (null == record)
			{
				record = new FlatTimedAggregateRecord(node.getData());
				aggregateMap.put(name, record);
			}
			((FlatTimedAggregateRecord) record).aggregate((IAggregateTimedRecord) node.getRecord(), null);
			return null;
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.data.graph.ITreeTraverser#exitNode(com.melsaro.diagnostics.common.data.graph.ITreeTraverser.Level)
		 */
		public boolean exitNode(Level level)
		{
			return false;
		}
	}
}
