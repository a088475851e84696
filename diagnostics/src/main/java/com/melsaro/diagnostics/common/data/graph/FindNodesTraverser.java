/*
 * Matches tree nodes against a query path, one path element per depth, and reports matches to a
 * listener. The traverser calls enterNode with the parent's level, and the node is checked against
 * the element at its depth. While matches continue and path elements remain, it steps straight
 * down through aggregate nodes' getChildNode, calling listener.enterNode at each step. On reaching
 * the last element it calls listener.matched with the ancestor chain. The level it returns is the
 * partly matched level, the parent level, or CANCEL when there is no parent.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.query.CachedQueryKey;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;

public class FindNodesTraverser implements ITreeTraverser
{
	private ArrayList<IQueryPathElement> path;

	private IMatchListener listener;

	public FindNodesTraverser(ArrayList<IQueryPathElement> path, IMatchListener listener)
	{
		this.path = path;
		this.listener = listener;
	}

	public ITreeTraverser.Level enterNode(ITreeNode currentNode, ITreeTraverser.Level parentLevel)
	{
		// Depth follows from the parent DepthLevel, with the root at element 0. path.get runs
		// before the null check, so the path must have an element at every depth the traversal
		// reaches.
		int depth = null==parentLevel ? 0 : ((DepthLevel)parentLevel).depth+1;
		IQueryPathElement pathElement = path.get(depth);
		if (currentNode==null)
			return SKIP;

		// A node counts only if both the path element and the listener's filter accept it;
		// matchedOnce remembers this first result.
		boolean matched = nodesMatch(pathElement, currentNode) && listener.shouldMatch(currentNode);
		boolean matchedOnce = matched;
		ITreeTraverser.Level traversalParent = parentLevel;

		DepthLevel thisLvl = new DepthLevel(currentNode, traversalParent, parentLevel, depth);
		// if we've matched and haven't exhausted the path elements
		while (matched && depth<(path.size()-1))
		{
			listener.enterNode(currentNode, thisLvl.getActualParent());
			matched = false;

			IQueryPathElement nextPathElement = path.get(depth+1);
			INodeData nextNodeData = nextPathElement.getNodeData();
			// only an aggregate node can be asked directly for the child matching the next path element
			if (null!=nextNodeData && currentNode instanceof IAggregateNode)
			{
				IAggregateNode aggThisNode = (IAggregateNode)currentNode;
				depth++;
				// This descent bypasses the traverser. The new level keeps the original traversal
				// parent but links its actual parent to the previous level, so the ancestor chain
				// follows the real path.
				currentNode = (ITreeNode)aggThisNode.getChildNode(nextNodeData);
				if (null!=currentNode)
				{
					matched = true;
					thisLvl = new DepthLevel(currentNode, traversalParent, thisLvl, depth);
				}
			}
		}
		if (matched)
		{
			listener.enterNode(currentNode, thisLvl.getActualParent());
			// Rebuilds the root-to-parent node list by walking actualParent links and prepending
			// at index 0; the matched node itself is not in the list.
			ArrayList<INode> pathToNode = new ArrayList();
			DepthLevel parent = thisLvl.getActualParent();
			while(null!=parent)
			{
				pathToNode.add(0, parent.getNode());
				parent = parent.getActualParent();
			}
			listener.matched(currentNode, thisLvl, pathToNode);
		}

		// A node that matched but whose descent stopped before the path's end returns its own
		// level instead of the parent's.
		if (matchedOnce && !matched)
		{
			return thisLvl;
		}

		if (null==thisLvl.getParent())
			return CANCEL;
		return thisLvl.getParent();
	}

	public static boolean nodesMatch(IQueryPathElement pathNode, ITreeNode childNode)
	{
		return pathNode.matches(childNode.getData(), childNode.getPathKey());
	}

	/**
	 * Always returns false; all matching work happens in enterNode.
	 */
	public boolean exitNode(ITreeTraverser.Level traversionLevel)
	{
		return false;
	}

	public interface IMatchListener<CDT> extends INodeFilter
	{
		void enterNode(INode node, DepthLevel actualLevel);
		void matched(INode lastNode, DepthLevel actualLevel, ArrayList<INode> path);
		CDT getDataToCache(CachedQueryKey key);
		void acceptCachedData(CDT cachedData) throws InvalidateCacheException;

		public IMatchListener<CDT> createCachingListener();



		/**
		 * No-op listener: it accepts every node, caches nothing and rejects acceptCachedData with
		 * UnsupportedOperationException.
		 */
		public static class Default<CDT> implements IMatchListener<CDT>
		{
			public void enterNode(INode node, DepthLevel actualLevel) {}

			public void matched(INode lastNode, DepthLevel actualLevel, ArrayList<INode> path) {}

			public CDT getDataToCache(CachedQueryKey key)
			{
				return null;
			}

			public void acceptCachedData(CDT cachedData) throws InvalidateCacheException
			{
				throw new UnsupportedOperationException();
			}

			public IMatchListener<CDT> createCachingListener()
			{
				return null;
			}

			public boolean shouldMatch(ITreeNode parentNode)
			{
				return true;
			}

			public boolean shouldMatch(NodeDataPathKey ndpk)
			{
				return true;
			}
		};

	}

	/**
	 * Holds two parents: the traversal parent passed to the superclass and the actual parent used
	 * to rebuild matched paths. The cast requires actualParentLevel to be a DepthLevel or null.
	 */
	public class DepthLevel extends ITreeTraverser.Level
	{
		int depth;
		DepthLevel actualParent;

		public DepthLevel(ITreeNode currentNode, ITreeTraverser.Level traversalParent, ITreeTraverser.Level actualParentLevel, int depth)
		{
			super(currentNode, traversalParent);
			this.depth = depth;
			this.actualParent = (DepthLevel)actualParentLevel;
		}

		public int getDepth()
		{
			return depth;
		}

		public DepthLevel getActualParent()
		{
			return actualParent;
		}
	}
}
