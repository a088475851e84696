package com.melsaro.diagnostics.client.feature;

import com.melsaro.diagnostics.common.io.INodeData;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Provide contextual information around the underlying data.  Allows the user
 * to collapse information at the the same time that other downstream data is
 * included (ie, answer "avg session size over the past month in my outer loop".)
 */
public class FeatureDataContext {
    /**
     * Stored newest first: index 0 is the most recently added node and the last element is the
     * start of the path.
     */
    private final LinkedList<INodeData> reverseNodeDataList;

    public FeatureDataContext() {
        // A null list means an empty context with no root.
        this(null);
    }

    public FeatureDataContext(final LinkedList<INodeData> nodeDataList) {
        if (null == nodeDataList) {
            reverseNodeDataList = new LinkedList<INodeData>();
        } else {
            // Reverse list!
            // So that we can simply add on as we go.
            reverseNodeDataList = new LinkedList<INodeData>(nodeDataList);
            Collections.reverse(reverseNodeDataList);
        }
    }

    /**
     * Get list of node data.  Last item in the list is the beginning
     * of the object "path".
     *
     * @return node data objects that provide the "context" of
     *         this feature.
     */
    public List<INodeData> getNodeDataList() {
        // This is a read-only view of the live list and not a snapshot, so later addContext calls
        // show through it.
        return Collections.unmodifiableList(reverseNodeDataList);
    }

    /**
     * @return True if this context is empty.  This can represent either the
     *         root or the lack of a root.  (Ie, all data over some time
     *         period.)
     */
    public boolean isEmpty() {
        return reverseNodeDataList.isEmpty();
    }

    /**
     * Clears first, so a null incoming context leaves this context empty instead of unchanged.
     */
    public void resetFromContext(final FeatureDataContext incomingContext) {
        reverseNodeDataList.clear();
        if (incomingContext != null) {
            // The stored order is already reversed, so it is copied directly without reversing it
            // again.
            reverseNodeDataList.addAll(incomingContext.reverseNodeDataList);
        }
    }

    public void addContext(final INodeData nodeData) {
        // Adding at the front keeps the reversed order: the new node becomes index 0 and the path
        // start stays last.
        reverseNodeDataList.addFirst(nodeData);
    }
}
