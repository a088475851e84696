/*
 * A LinkedList whose add(E) puts each element at its place in the comparator's order, either
 * ascending or descending.
 */
package com.melsaro.diagnostics.common.util.collections;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;

public class SortedLinkedList<E> extends LinkedList<E>
{
    public static final byte ASCENDING = 1;
	public static final byte DESCENDING = -1;
    protected final byte sortOrder;
    protected final Comparator<E> comparator;

    public SortedLinkedList(Comparator<E> comparator)
    { this(comparator, ASCENDING); }

    public SortedLinkedList(Comparator<E> comparator, byte sortOrder)
    {
        // Any sortOrder other than the two constants is rejected here, so add can rely on one of
        // its two cases always matching.
        switch (sortOrder)
        {
            case ASCENDING:
            case DESCENDING:
                this.comparator = comparator;
                this.sortOrder = sortOrder;
                break;
            default:
                throw new IllegalArgumentException("Invalid sortOrder: " + sortOrder);
        }
    }

    public boolean add(E o)
    {
        // Null elements are rejected before any comparator call.
        if (null == o)
            throw new NullPointerException();

        if (size()==0)
            super.add(o);
        else
        {
            // Scans backward from the end. For ascending [1,3,5] and adding 4, 5 is skipped and 3
            // is the first element not greater than 4. The call to next then puts the cursor after
            // 3, giving [1,3,4,5]. Equal elements stay before the new one, and if nothing matches
            // the element goes first. Only this method keeps the list sorted; inherited methods
            // such as add(int, E) insert where LinkedList puts them.
            ListIterator<E> iter = listIterator(size());
            while (iter.hasPrevious())
            {
                E prev = iter.previous();
                boolean creep = false;
                switch(sortOrder)
                {
                    case DESCENDING:
                        creep = comparator.compare(prev,o) > -1;
                        break;
                    case ASCENDING:
                        creep = comparator.compare(prev,o) < 1;
                }
                // found the insertion point: step back over prev and stop
                if (creep)
                {
                    iter.next();
                    break;
                }
            }
            iter.add(o);
        }

        return true;
    }
}
