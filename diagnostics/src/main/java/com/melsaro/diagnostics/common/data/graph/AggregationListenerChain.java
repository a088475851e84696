/*
 * Fans each aggregation callback out to a fixed list of listeners, in the order they were
 * supplied, so several listeners act as one. The list is filled only in the constructors. A null
 * list or array gives an empty chain whose callbacks do nothing, and the two-argument form skips a
 * null argument.
 */
package com.melsaro.diagnostics.common.data.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AggregationListenerChain implements IAggregationContext.IAggregationListener
{
	private final List<IAggregationContext.IAggregationListener> chainedListeners = new ArrayList();

	public AggregationListenerChain(List<IAggregationContext.IAggregationListener> listeners)
	{
		if (null!=listeners)
			chainedListeners.addAll(listeners);
	}


	public AggregationListenerChain(IAggregationContext.IAggregationListener[] listeners)
	{
		if (null!=listeners)
			chainedListeners.addAll(Arrays.asList(listeners));
	}

	public AggregationListenerChain(IAggregationContext.IAggregationListener listener1, IAggregationContext.IAggregationListener listener2)
	{
		if (null!=listener1)
			chainedListeners.add(listener1);
		if (null!=listener2)
			chainedListeners.add(listener2);
	}


	public void preAggregation(IAggregationContext context, ITreeNode childNode, IAggregateTreeNode targetNode)
	{
		// Listeners run in insertion order; an exception from one stops the later ones from seeing
		// this event.
		for (IAggregationContext.IAggregationListener listener : chainedListeners)
		{
			listener.preAggregation(context, childNode, targetNode);
		}
	}

	public void postAggregation(IAggregationContext context, ITreeNode childNode, IAggregateTreeNode targetNode)
	{
		for (IAggregationContext.IAggregationListener listener : chainedListeners)
		{
			listener.postAggregation(context, childNode, targetNode);
		}
	}
}
