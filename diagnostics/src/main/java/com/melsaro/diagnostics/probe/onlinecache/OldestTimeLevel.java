package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;

/**
 * The tree traverser needs a level to keep track of the information it wants to
 * keep from level to level. Here we want to track the oldest start time value.
 */
class OldestTimeLevel extends ITreeTraverser.Level
{
    /**
     * -1 means no start time has been seen yet, so a genuine value of -1 is treated the same as
     * none.
     */
    long oldestTime = -1;
    final ProbeOnlineCache owner;

    public OldestTimeLevel(ProbeOnlineCache cache, ITreeNode node, ITreeTraverser.Level parent)
    {
        super(node, parent);
        this.owner = cache;
    }

    /**
     * Keeps the minimum start time seen at this level. For example, 500 then 300 then 400 leaves
     * 300.
     */
    public void updateOldestTime(long recordStartTime)
    {
        if(oldestTime == -1 || recordStartTime < oldestTime) {
            oldestTime = recordStartTime;
        }
    }
}
