/*
 * Walks a graph depth first from each root in turn, calling the visitor for every node reached;
 * visitedOnce is true when that node was seen before. All the work runs in the constructor. A node
 * seen before is reported but not expanded, which stops cycles. Levels form a stack linked through
 * getParent and are popped once their child iterator is exhausted.
 */
package com.melsaro.diagnostics.common.data.graph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GraphVisitation
{
	private IGraphVisitor.Level currentLevel;
	private final Set<IGraphNode> visited;
	private final IGraphVisitor visitor;

	public GraphVisitation(IGraphContainer graph, IGraphVisitor visitor)
	{
		this.visitor = visitor;
		visited = new HashSet();

		traverseDepthFirst(graph);
	}

	private void traverseDepthFirst(IGraphContainer graph)
	{
		for(Iterator<IGraphNode> i = graph.getRootIterator(); i.hasNext();)
		{
			IGraphNode node = i.next();
			IGraphCallNode callNode = null;
			do
			{
				boolean visitedOnce = !visited.add(node);
				visitor.visit(node, callNode, visitedOnce, graph.isRootNode(node));

				if (!visitedOnce)
				{
					currentLevel = new IGraphVisitor.Level(node, currentLevel);
				}

				// if our current one is exhausted pop it
				while (null!=currentLevel && !currentLevel.getChildIterator().hasNext())
				{
					currentLevel = currentLevel.getParent();
				}

				if (null!=currentLevel)
				{
					callNode = (IGraphCallNode)currentLevel.getChildIterator().next();
					node = callNode.getChildNode();
				}
			}
			while(null!=currentLevel);
		}
	}

}
