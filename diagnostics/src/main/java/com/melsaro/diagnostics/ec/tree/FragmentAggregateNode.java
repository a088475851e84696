/*
 * Root of an aggregated method tree for one fragment: its children are MethodAggregateNodes keyed
 * by method id, and it carries latency and CPU statistics plus event and node counters. aggregate
 * walks a source fragment's method tree with an explicit stack, matching or creating aggregate
 * nodes level by level. On the way it folds direct recursion and asks a trimmer whether to keep
 * each node, keep it without children, or only add its latency. update merges pre-aggregated
 * latency records, and appendCommandString renders the tree as indented text. aggregate locks this
 * node first and then the source fragment.
 */
package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.calc.MinMaxSum;
import com.melsaro.diagnostics.common.calc.StdDev;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IAggregateNode;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.IIntMapNode;
import com.melsaro.diagnostics.ec.api.IMethodNode;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.api.INodeTrimmer;
import com.melsaro.diagnostics.ec.api.IRemoteNode;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;

import java.util.Iterator;
import java.util.LinkedList;

public class FragmentAggregateNode
    extends IntMapNode
    implements IFragmentNode, IAggregateNode
{
    /**
     * One static manager, looked up by the ResourceManagerKey class, supplies the metric
     * description strings for every instance.
     */
    static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
    private static final String METRIC_DESCRIPTION_EVENT_COUNT = "metric.description.fragmentaggregatenode.event.count";
    private static final String METRIC_DESCRIPTION_NODE_COUNT = "metric.description.fragmentaggregatenode.node.count";

    protected int fragmentNameId;
    private int uriToken;
    public StdDev latency;
    public StdDev cpuTime;
    public LongCounterMetric eventCount;
    public LongCounterMetric nodeCount;
    /**
     * Wall-clock milliseconds taken at construction.
     */
    public long creationTime;
    /**
     * Set through setIdentifyingNode, or by aggregate to the node it creates for the source
     * fragment's identifying node.
     */
    public MethodAggregateNode identifyingNode;
    /**
     * A non-null value is what makes isRemoteFragment return true.
     */
    public String aggregationToken;

    public FragmentAggregateNode(int fragmentNameId)
    {
        this.fragmentNameId = fragmentNameId;
        latency = new StdDev();
        cpuTime = new StdDev();
        eventCount = new LongCounterMetric("", "events", resourceManager.getString(METRIC_DESCRIPTION_EVENT_COUNT));
        nodeCount = new LongCounterMetric("", "nodes", resourceManager.getString(METRIC_DESCRIPTION_NODE_COUNT));
        creationTime = System.currentTimeMillis();
	}

    @Override
    public IMethodNode getIdentifyingNode() {
        return this.identifyingNode;
    }

	public boolean traceInstanceTree()
	{
		return false;
	}

    public boolean isUserTagged() {
        return false;
    }

    public SOAPFaultData getSoapFaultData() {
        return null;
    }

    public String getFirstExceptionType() {
        return null;
    }

    public long getFragmentStartTime() {
        return 0;
    }

    public void setIdentifyingNode(MethodAggregateNode identifyingNode) {
        this.identifyingNode = identifyingNode;
    }

    @Override
    public void addChild(Node childNode)
	{
        // Only method nodes are accepted. Each is stored under its methodId, which is the key
        // aggregate later passes to getChildById.
        if (!(childNode instanceof MethodAggregateNode))
			throw new UnsupportedOperationException("fragments only hold methods");

        addChild(((MethodAggregateNode)childNode).methodId, childNode);
	}

	@Override
	public int getFragmentNameId()
	{
		return fragmentNameId;
	}

    public void setURIToken(int uriToken)
    {
        this.uriToken = uriToken;
    }

    public void copyURIToken(FragmentAggregateNode toCopy)
    {
        this.uriToken = toCopy.uriToken;
    }

    public String getURI(IStringSymbolTable globalSymbolTable)
    {
        return globalSymbolTable.getString(this.uriToken);
    }

    public void setAggregationToken(String aggregationToken)
    {
        this.aggregationToken = aggregationToken;
    }

    @Override
    public String getAggregationToken()
    {
        return this.aggregationToken;
    }

    public boolean isRemoteFragment()
    {
        return (null != aggregationToken);
    }

    public int getAggregateCount()
	{
        // we happen to know that each fragment contains stddev for latency with an accurate count
		return latency.count();
	}

	public String getFragmentName(IStringSymbolTable probeSymbolTable)
	{
        throw new UnsupportedOperationException("aggregate fragments only know their id");
	}

    public long getMaxLatency()
    {
        return latency.max();
    }

	@Override
	public long getLatency()
    {
        // Returns the sum over all samples, not an average; getMaxLatency gives the single largest
        // sample.
        return latency.sum();
    }

    public long getCpuTime()
    {
        return cpuTime.sum();
    }

    /**
     *  Merges the method tree of the given fragment into this aggregate tree.
     */
    public synchronized void aggregate(INodeTrimmer trimmer, IFragmentNode sourceFragment, LongCounterMetric nodeCounter, boolean doRecursionFolding)
	throws MinMaxSum.OverflowException
    {
        // Counts only the nodes created by this call. It is added to the caller's nodeCounter
        // after the source lock is released.
        int newNodeCount = 0;

        boolean fragmentIsForAM = false;
        // When the parent ProbeNode has no runId, the latency of trimmed nodes is not added to any
        // exclusive latency below.
        if(getParent() instanceof ProbeNode && ((ProbeNode)getParent()).getProbeInfo().currentState().runId == null)
            fragmentIsForAM = true;
            
        synchronized(sourceFragment)
        {
            eventCount.increment(sourceFragment.getEventCount().longValue());

			// depth is the source tree level whose children are being walked, starting at 1 for
			// the fragment's direct children. Folded stack elements leave it unchanged, so the
			// trimmer sees collapsed recursion as a single level.
			int depth = 1;
			LinkedList stack = new LinkedList();
			// The root element pairs this aggregate with the source fragment. The loop ends when
			// this element is popped and depth falls to 0.
			AggregationStackElement nodeIter = new AggregationStackElement(this, sourceFragment, false);
			stack.addLast(nodeIter);

			while(depth > 0)
			{
                boolean isFolded = false;
                nodeIter = (AggregationStackElement)stack.getLast();
                if(nodeIter.iterator.hasNext())
                {
                    // still children at this depth -- grab the next node to aggregate into the tree
                    IMethodNode sourceNode = (IMethodNode)nodeIter.iterator.next();
                    // for every node other than root give chain of custody to trimmer
                    int trimLevel = null != trimmer && depth != 1 ? trimmer.getTrimLevel(sourceNode, depth, sourceFragment) : 0;
                    // Trim level 0 keeps the node and walks its children. Level 1 keeps the node
                    // but only adds its children's latency to its exclusive latency. Level 2 or
                    // more drops the node and adds its own latency to the current parent's
                    // exclusive latency. The depth-1 children and a null trimmer always give 0.
                    if(trimLevel < 2)
                    {
                        MethodAggregateNode aggregateNode;

                        // first see if this is a recursive call and we should fold it in.
                        if(nodeIter.aggregateNode instanceof MethodAggregateNode &&
                                doRecursionFolding &&
                                sourceNode.getMethodId() == ((MethodAggregateNode)nodeIter.aggregateNode).getMethodId())
                        {
                            // Direct recursion: a child with the same method id as its aggregate
                            // parent is merged into that parent. Example: the source chain a, a,
                            // a, b aggregates as a then b, with b looked up under the single a
                            // node.
                            aggregateNode = (MethodAggregateNode)nodeIter.aggregateNode;
                            isFolded = true;
                        }
                        else
                        {
                            aggregateNode =
                                    (MethodAggregateNode)nodeIter.aggregateNode.getChildById(sourceNode.getMethodId());
                        }

                        // A node is created only when no child with this method id exists yet. A
                        // remote source gets a RemoteMethodAggregateNode that keeps its
                        // aggregation token.
                        if(null == aggregateNode)
                        {
                            if(sourceNode instanceof IRemoteNode)
                            {
                                aggregateNode = new RemoteMethodAggregateNode(sourceNode.getMethodId(), ((IRemoteNode)sourceNode).getAggregationToken());
                            }
                            else
                            {
                                aggregateNode = new MethodAggregateNode(sourceNode.getMethodId());
                            }
                            ((Node)nodeIter.aggregateNode).addChild(aggregateNode);
                            nodeCount.increment(1L);
                            newNodeCount++;
                            // check if we found the identifying node
                            if(sourceFragment.getIdentifyingNode() == sourceNode)
                            {
                                // identifyingNode is reassigned only when the matching aggregate
                                // node is created here; if that node already existed, the earlier
                                // value stays.
                                identifyingNode = aggregateNode;
                            }
                        }

                        // The aggregate takes this source node's data before any of its children
                        // are visited.
                        aggregateNode.update(sourceNode, isFolded);
                        // not trimmed, go deeper
                        if(trimLevel < 1)
                        {
	                        // Leaf source nodes get no stack element. A folded element is pushed
	                        // without raising depth.
	                        if (sourceNode.childCount() > 0)
	                        {
                                nodeIter = new AggregationStackElement(aggregateNode, sourceNode, isFolded);
	                            stack.addLast(nodeIter);
	                            if(!isFolded)
	                                depth++;
	                        }
                        }
						// this data is trimmed at this level, but we still need to get the exclusive time
                        // from children
						else
						{
							// The child latency is added to aggregateNode, whose children are
							// trimmed here.
							if(!fragmentIsForAM)
                            {
								// At level 1 the children are not walked any further; only their
								// latencies are summed into this node's exclusive latency.
								Iterator childrenIterator = sourceNode.childIterator();
								while(childrenIterator.hasNext())
								{
									IMethodNode childNode = (IMethodNode) childrenIterator.next();
									// latency may be reported as negative, so use its absolute value
									aggregateNode.exclusiveLatency.incrementSum(Math.abs(childNode.getLatency()));
								}
							}
                            
						}
                    }
					// if source is trimmed at top level, we don't need to go any deeper -- just increment latency wherever we are in aggregate tree
                    else
                    {
                        if(!fragmentIsForAM)
                        {
                            // latency may be reported as negative, so use its absolute value
                            ((MethodAggregateNode) nodeIter.aggregateNode).exclusiveLatency.incrementSum(Math.abs(sourceNode.getLatency()));
                        }
                    }
                }
				// if we're done with our children, back out of recursion.
				else
                {
	                // Popping a folded element leaves depth unchanged, matching the push that did
	                // not raise it.
	                nodeIter = (AggregationStackElement)stack.removeLast();
                    if(!nodeIter.isFolded)
                        depth--;
                }
            }
        }
        nodeCounter.increment(newNodeCount);
    }

    public void update(AggregateTimedRecord record)
            throws MinMaxSum.OverflowException
    {
        // Rebuilds a StdDev from the record's count, value, minimum, maximum and sum of squares,
        // narrowing count, minimum and maximum to int, and merges it into latency. cpuTime and the
        // counters are not touched.
        StdDev latencySamples = new StdDev((int)record.getCount(), (long)record.getValue(), (int)record.getMinimum(), (int)record.getMaximum(), record.getSumTimesSquared());
        latency.addSamples(latencySamples);
    }

	public void appendCommandString(StringBuffer buf, IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable, TxnInfoTable txnInfoTable, MethodInfoTable methodInfoTable)
	{
		// assumes the parent of this fragment is a ProbeNode
		MethodInfoTable methodInfo = ((ProbeNode)parent).getProbeInfo().methodInfoTable;

		// The header count is the number of latency samples, the same figure getAggregateCount
		// returns.
		buf.append("  ").append(latency.count()).append(" fragments instances:\n");

		// Depth starts at 2, so the fragment's direct children are indented four spaces and each
		// level below adds two. Example: child x of the fragment prints with 4 spaces and x's
		// child y with 6.
		int depth = 2;
		LinkedList iterators = new LinkedList();
		Iterator iter = childIterator();
		iterators.addLast(iter);

		while(iterators.size() > 0)
		{
			// Preorder walk over a stack of iterators: each node prints, then its children's
			// iterator is pushed if it is non-empty. An exhausted iterator is popped and depth
			// drops by one.
			iter = (Iterator)iterators.getLast();
			if(iter.hasNext())
			{
				MethodAggregateNode node = (MethodAggregateNode)iter.next();

                MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData)(Object)methodInfo.getData(node.methodId);

				for(int i = 0; i < depth; i++)
					buf.append("  ");
				buf.append(node.getAggregateCount()).append(" ");
				String className = probeSymbolTable.getString(methodData.classNameId);
				if(className != "") buf.append(className).append(".");
				buf.append(probeSymbolTable.getString(methodData.methodNameId));
				buf.append("<").append(probeSymbolTable.getString(methodData.layerNameId)).append("> ");
				buf.append(node.latency);
				// exclusive latency may not have been set
				buf.append(" exclusive latency: ").append(node.exclusiveLatency);
				buf.append(" exceptions: ").append(node.exceptionCount);
				buf.append("\n");

				iter = node.childIterator();
				if(iter.hasNext())
				{
					iterators.addLast(iter);
					depth++;
				}
			}
			else
			{
				iterators.removeLast();
				depth--;
			}
		}
	}

	/**
	 * One level of the aggregate walk. It holds the aggregate node being filled, the source node
	 * whose children are visited, the iterator over those children taken at construction, and
	 * whether this level was folded into its parent.
	 */
	private static class AggregationStackElement
    {
        public IIntMapNode aggregateNode;
        public INode sourceNode;
        public Iterator iterator;
        public boolean isFolded;

        public AggregationStackElement(IIntMapNode aggregateNode, INode sourceNode, boolean isFolded)
        {
            this.aggregateNode = aggregateNode;
            this.sourceNode = sourceNode;
            this.iterator = sourceNode.childIterator();
            this.isFolded = isFolded;
        }
    }

    @Override
    public LongCounterMetric getEventCount()
    {
        return eventCount;
    }

    @Override
    public LongCounterMetric getNodeCount()
    {
        return nodeCount;
    }

} // end of class FragmentAggregateNode
