/*
 * Roots one probe's correlation tree, holding a NodeCache bound to this node and the mutex that
 * guards tree changes. The static helpers climb parent links from fragment to thread to
 * transaction to probe, casting at each step.
 */
package com.melsaro.diagnostics.ec.correlation;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.ProbeNode;
import com.melsaro.diagnostics.ec.tree.ThreadNode;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;

public class CorrelationProbeNode extends ProbeNode
{
    /**
     * Built in a field initializer, so the cache receives this node after the ProbeNode
     * constructor returns but before this constructor's body runs.
     */
    private NodeCache nodeCache = new NodeCache(this);
    
    // this is the correlation task monitor, used for all
    // changes to the correlation tree
    public final Mutex treeLock = new Mutex();
    
    public CorrelationProbeNode(ProbeInfo probeInfo)
    {
        super(probeInfo);
    }
    
    public NodeCache getNodeCache()
    {
        return nodeCache;
    }
    
    public static ThreadNode getThreadNode(FragmentInstanceNode fragmentNode)
    {
        return (ThreadNode)fragmentNode.parent;
    }
    public static TxnInstanceNode getTxnInstanceNode(ThreadNode threadNode)
    {
        return (TxnInstanceNode)threadNode.parent;
    }
    
    public static CorrelationProbeNode getProbeNode(TxnInstanceNode txnNode)
    {
        return (CorrelationProbeNode)txnNode.parent;
    }
    public static CorrelationProbeNode getProbeNode(FragmentInstanceNode fragmentNode)
    {
        // Assumes a fragment sits exactly three levels below its probe; any other shape throws
        // ClassCastException or NullPointerException.
        return (CorrelationProbeNode)fragmentNode.parent.parent.parent;
    }

}
