/*
 * Provides a bidirectional iterator over a LowmemLinkedList and recycles iterator objects through
 * a static pool. The pool is a singly linked chain of free iterators hung off the never-iterated
 * itrCache head. lowmemIterator pops a pooled instance, or builds a new one, and positions it with
 * listIterator. returnIterator pushes the instance back and drops its list and entry references. A
 * caller must stop using an iterator once it has returned it, because the next lowmemIterator call
 * may hand the same object out again.
 */
package com.melsaro.diagnostics.common.util.collections;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public class LowmemListIterator<T> implements ListIterator<T>
{
    /**
     * Link to the next free iterator while this one sits in the pool; it is cleared when the
     * iterator is taken out.
     */
    protected LowmemListIterator<T> nextItr;
    // Head of the pool of returned iterators; never used as an iterator itself
    protected static final LowmemListIterator itrCache = new LowmemListIterator();

    private LowmemLinkedList<T> list;
    /**
     * The entry most recently returned by {@link #next} or {@link #previous}.
     */
    private LowmemLinkedList.Entry<T> lastReturned;
    private LowmemLinkedList.Entry<T> next;
    /**
     * The index of the entry that will be returned by {@link #next}.  It is updated on all
     * insertions, deletions and access via {@link #next()} and {@link #previous}.
     */
    private int nextIndex;
    private int expectedModCount;


    private LowmemListIterator() {}

    private LowmemListIterator(LowmemLinkedList<T> list, int index)
    {
        listIterator(list,index);
    }

    protected static <T> LowmemListIterator<T> lowmemIterator(LowmemLinkedList<T> list, int index)
    {
        LowmemListIterator<T> ret = null;
        // Only the pop is done under the lock; positioning happens outside it because the popped
        // instance now belongs to this caller alone.
        synchronized (itrCache) {
            if (itrCache.nextItr != null) {
                ret = itrCache.nextItr;
                itrCache.nextItr = ret.nextItr;
                ret.nextItr = null;
            }
        }

        if (null != ret)
            ret.listIterator(list,index);
        else
            ret = new LowmemListIterator(list, index);

        return ret;
    }



    public void returnIterator() {
        synchronized (itrCache) {
            nextItr = itrCache.nextItr;
            itrCache.nextItr = this;
            this.list = null;
            this.lastReturned = null;
            this.next = null;
        }
    }



    protected void listIterator(LowmemLinkedList<T> list, int index)
    {
        // The valid cursor positions run from 0 to size inclusive, where size means the cursor
        // sits after the last element.
        if (index < 0 || index > list.size)
		    throw new IndexOutOfBoundsException("Index: "+index+
						", Size: "+list.size);
        this.list = list;
        // The header sentinel as lastReturned marks that there is no current element, which set
        // checks before writing.
        lastReturned = list.header;
        expectedModCount = list.getModCount();

        // Walks from the nearer end; for size 10, index 3 steps forward three times from the first
        // entry, while index 7 steps back three times from the header (10, 9, 8, 7).
        if (index < (list.size >> 1)) {
            next = list.header.next;
            for (nextIndex=0; nextIndex<index; nextIndex++)
	            next = next.next;
        } else {
            next = list.header;
            for (nextIndex=list.size; nextIndex>index; nextIndex--)
	            next = next.previous;
        }
    }
    

    public boolean hasNext() {
        return nextIndex != list.size;
    }

    public T next() {
        checkForComodification();
	    if (nextIndex == list.size)
	        throw new NoSuchElementException();

        lastReturned = next;
        next = next.next;
        nextIndex++;
        return lastReturned.element;
    }

    public boolean hasPrevious() {
        return nextIndex != 0;
    }

    public T previous() {
        checkForComodification();
	    if (nextIndex == 0)
	        throw new NoSuchElementException();

        // After previous, next and lastReturned are the same entry, which remove uses to tell
        // which direction the last move went.
        lastReturned = next = next.previous;
        nextIndex--;
        return lastReturned.element;
    }

    public int nextIndex() {
        return nextIndex;
    }

    public int previousIndex() {
        return nextIndex-1;
    }

    public void remove() {
        checkForComodification();

        list.remove(lastReturned);
        // After previous the cursor entry itself was removed, so next moves on past it; after next
        // the removed entry lay before the cursor, so the index drops by one instead.
        if (next==lastReturned)
	        next = lastReturned.next;
        else
	        nextIndex--;
        lastReturned = list.header;
        expectedModCount++;
    }

    public void set(T o) {
        if (lastReturned == list.header)
	        throw new IllegalStateException();
        checkForComodification();

        lastReturned.element = o;
    }

    public void add(T o) {
        checkForComodification();

        lastReturned = list.header;
        // The new element goes just before the cursor, so a following next still returns the same
        // element and previous returns the new one.
        list.addBefore(o, next);
        nextIndex++;
        expectedModCount++;
    }

            final void checkForComodification() {
            list.checkForComodification(expectedModCount);
    }




}
