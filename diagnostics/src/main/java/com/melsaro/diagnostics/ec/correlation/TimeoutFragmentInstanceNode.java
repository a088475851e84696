package com.melsaro.diagnostics.ec.correlation;

import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;

/**
 * A special-purpose extension of FragmentInstanceNode which adds a 'next' and 'previous' pointer so that fragments
 * can be kept in a circular doubly-linked list, as well as a 'lastUpdateTime' field which is intended to store a
 * time-stamp of when the fragment was last updated.  This is used to determine whether or not a particular fragment
 * may have timed out.
 */
public class TimeoutFragmentInstanceNode extends FragmentInstanceNode {

    /** The time stamp of this fragment's last update */
    public long lastUpdateTime;
    
    /** The fragment previous to this one in the linked list */
    private TimeoutFragmentInstanceNode previous;
    
    /** The fragment next in line after this one */
    TimeoutFragmentInstanceNode next;

    /**
     * A new node is a one-element circular list, linked to itself in both directions.
     */
    public TimeoutFragmentInstanceNode() {
        super();
        next = this;
        previous = this;
    }

    public TimeoutFragmentInstanceNode(final long lastUpdateTime) {
        super();
        this.lastUpdateTime = lastUpdateTime;
        next = this;
        previous = this;
    }

    
    /** Removes this node from the list it exists in.  Sets the 'next' and 'previous' fields to null when complete. */
    public void removeFromList() {
        // Does nothing if the node is already unlinked. After removal both links are null, so the
        // node has to be put back with insertAfter or insertBefore on a linked node.
        if (null != previous) {
            previous.next = next;
            next.previous = previous;
            previous = null;
            next = null;
        }
    }

    /** Inserts the specified node into the list immediately following this one (which must exist in a list). */
    public void insertAfter(TimeoutFragmentInstanceNode nodeToInsert) {
        // All four links are updated so the list stays circular. Inserting after the only node of
        // a one-element list gives a two-node cycle.
        nodeToInsert.previous = this;
        nodeToInsert.next = next;
        next.previous = nodeToInsert;
        next = nodeToInsert;
    }

    /** Inserts the specified node into the list immediately preceding this one (which must exist in a list). */
    public void insertBefore(TimeoutFragmentInstanceNode timeoutFragmentNode) {
        // Inserting before this node is the same as inserting after its predecessor, which is
        // never null while this node is in a list.
        this.previous.insertAfter(timeoutFragmentNode);
    }

    /** Moves this node to the position in the list immediately preceding the specified node (which must exist).  This performs the necessary 'remove' and 'set' functions internally. */
    public void moveBefore(TimeoutFragmentInstanceNode newNext) {
        // check the current queue order
        if (this.next != newNext) {
            // remove it from it's current spot on the queue
            this.previous.next = this.next;
            this.next.previous = this.previous;
            // put it in front of 'newNext'
            newNext.insertBefore(this);
        }
    }
    
    /** Gets the fragment node immediately prior to this in a list */
    public TimeoutFragmentInstanceNode getPrevious() {
        return this.previous;
    }
    
    /** Gets the fragment node next in line after this in a list */
    public TimeoutFragmentInstanceNode getNext() {
        return this.next;
    }

}
