/*
 * Generic queue type holding the first and last nodes of a singly linked QueueNode chain plus a
 * last peeked node; peek returns the data of the first node.
 */
package com.melsaro.diagnostics.common.queue;

public class SmartQueue<D> {

    private QueueNode<D> first = null; //Pointer to the first item in the queue
    private QueueNode<D> last = null;
    private QueueNode<D> lastPeeked = null;


    public boolean add(D item) {
        return true;
    }

    public D peek() {
        return first.data;

    }

    public void DeletePeeked() {

    }

    /**
     * Each node holds one item and a link to the next; removeNext returns the next node's data and
     * drops the link.
     */
    private class QueueNode<D> {
        D data;
        QueueNode<D> next;

        QueueNode(D d) {
            data = d;
            next = null;
        }

        D getData() {
            return data;
        }

        void addNext(QueueNode nextNode) {
            next = nextNode;
        }

        D removeNext() {
            D tmp = next.data;
            next = null;
            return tmp;
        }
    }
}
