package com.melsaro.diagnostics.ec.correlation;

import com.melsaro.diagnostics.ec.tree.ThreadNode;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;

/**
 * This class is used to cache Node references during processing, to avoid
 * repeatedly looking up the same nodes.
 */
public class NodeCache
{
    public final CorrelationProbeNode probeNode;
    public TxnInstanceNode txnNode;
    public ThreadNode threadNode;
    public long roughCurrentTimeMillis;
    public final TimeoutFragmentInstanceNode fragmentTimeoutHead;

    public NodeCache(CorrelationProbeNode probeNode)
    {
        this.probeNode = probeNode;
        // Each cache gets its own timeout list head, created once and never replaced.
        fragmentTimeoutHead = new TimeoutFragmentInstanceNode();
    }

    /**
     * The cached thread is cleared only when it is the same instance, so a newer thread cached
     * meanwhile is kept.
     */
    public void clearThreadNodeIfIdentical(ThreadNode threadToClear)
    {
        if (threadToClear == this.threadNode)
        {
            this.threadNode = null;
        }
    }
}
