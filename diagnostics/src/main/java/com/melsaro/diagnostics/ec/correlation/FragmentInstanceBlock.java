package com.melsaro.diagnostics.ec.correlation;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableTokenizer;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.io.externalstorage.CachingBlock;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.IMethodNode;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.MethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.Node;
import com.melsaro.diagnostics.ec.tree.RemoteMethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.TreeIterator;
import com.melsaro.diagnostics.ec.tree.TreeIteratorElement;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This is an implementation of a FragmentInstanceBlock, which is
 * used to cache fragments in the cache.
 */
public class FragmentInstanceBlock extends CachingBlock implements IFragmentNode
{

	/**
	 * construct a new FragmentInstanceBlock. This method creates a block which
	 * is instructed to cache its value according to the value of
	 * referenceCachingMethod.
	 *
	 * @param instance the {@link FragmentInstanceNode} which this block caches.
	 * @param rq the {@link java.lang.ref.ReferenceQueue} passed on to the caching block
	 * @param referenceCachingMethod the caching method to be used.
	 */
	public FragmentInstanceBlock(FragmentInstanceNode instance, ReferenceQueue rq, int referenceCachingMethod)
	{
		super(instance, rq, referenceCachingMethod);
	}

    /**
     * {@inheritDoc}
     */
    protected void serialize(Object data, IWritable.DataOut output) throws IOException
	{
        // The tokenizer is set before any node writes, so every node in the tree shares one token
        // table.
        output.setTokenizer(new WritableTokenizer.Impl());

        // The walk starts at the fragment root, so the first record written is the fragment itself
        // at its own depth; deserialize relies on this to rebuild it as a FragmentInstanceNode.
        TreeIterator iter = new TreeIterator<MethodInstanceNode>((INode)data);
        while(iter.hasNext())
        {
            TreeIteratorElement nodeElement = iter.nextNode();
            // Write depth of the element
            output.writeShort(nodeElement.getDepth(),"nodeElementDepth");
            // Write boolean indicating if the node is of type remoteMethodInstanceNode
            output.writeBoolean(nodeElement.node instanceof RemoteMethodInstanceNode
                                ,"isRemoteMethodInstanceNode");
            ((IWritable)nodeElement.node).write(output);
        }
        // Write depth -1 to indicate we finished
        output.writeShort((short)-1,"nodeElementDepth");
	}

	/**
	 * {@inheritDoc}
	 */
    protected Object deserialize(IWritable.DataIn input) throws IOException
	{
        LinkedList<Node> stack = new LinkedList<Node>();

        int depth = input.readShort();
        // The first flag is read only to keep the stream position in step; the root is always
        // rebuilt as a fragment regardless of its value.
        boolean isRemote = input.readBoolean();

        // There should always be a node
        FragmentInstanceNode fragment = new FragmentInstanceNode(input);
        stack.add(fragment);

        depth = input.readShort();
        // A depth of -1 ends the stream, which is why serialize writes it after the last node.
        while(-1 != depth)
        {

            while(depth < stack.size()) stack.removeLast();

            MethodInstanceNode methodNode;

            // The flag chooses the node class, so it must be read before the node body, in the
            // same order serialize wrote it.
            isRemote = input.readBoolean();

            if(isRemote)
                methodNode = new RemoteMethodInstanceNode(input);
            else
                methodNode = new MethodInstanceNode(input);

            stack.getLast().addChild(methodNode);
            stack.add(methodNode);
            depth = input.readShort();
        }

		return fragment;
	}

	/**
	 * {@inheritDoc}
	 */
    public String getFragmentName(IStringSymbolTable probeSymbolTable)
	{
		// This block only stores a fragment for the cache; the node queries below are not answered
		// by it and throw instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
    public int getFragmentNameId()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
    public long getLatency()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
    public long getCpuTime()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
    public LongCounterMetric getEventCount()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
    public LongCounterMetric getNodeCount()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
    public int getURIToken()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
    public String getAggregationToken()
	{
		throw new UnsupportedOperationException();
	}


	/**
	 * {@inheritDoc}
	 */
	public IMethodNode getIdentifyingNode()
	{
		throw new UnsupportedOperationException();
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean traceInstanceTree()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isUserTagged()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public SOAPFaultData getSoapFaultData()
	{
		return null;
	}


	/**
	 * {@inheritDoc}
	 */
	public String getFirstExceptionType()
	{
		return null;
	}


	/**
	 * {@inheritDoc}
	 */
	public long getFragmentStartTime() { return 0; }

	/**
	 * {@inheritDoc}
	 */
    public INode getParent()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator childIterator()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public int childCount()
	{
		throw new UnsupportedOperationException();
	}
}
