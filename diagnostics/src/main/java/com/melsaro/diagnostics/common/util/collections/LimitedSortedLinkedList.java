package com.melsaro.diagnostics.common.util.collections;

import java.util.Comparator;

/**
 * A SortedLinkedList that allows a listener to be notified when its size has exceeded a specified length so
 * the proper action/housekeeping can be performed.  A good example would be when this list is being used to
 * track lets say the top 10 items.
 *
 */
public class LimitedSortedLinkedList<E> extends SortedLinkedList<E>
{
    private int limit;
    private IListener< E > listener;

    public LimitedSortedLinkedList(Comparator<E> comparator, int limit, IListener<E> listener)
    {
        super(comparator);
        this.listener = listener;
        this.limit = limit;
    }

    public LimitedSortedLinkedList(Comparator<E> comparator, byte sortOrder, int limit, IListener listener)
    {
        super(comparator, sortOrder);
        this.listener = listener;
        this.limit = limit;
    }

    @Override
    public boolean add(E o)
    {
        if(!super.add(o))
        {
            return false;
        }

        // The list grows by at most one per add, so removing one element restores the limit. The
        // listener receives the element that was dropped, which may be the one just added.
        if(size() > limit)
        {
            E last = removeLast();
            if(null != listener)
            {
                listener.limitExceeded(last);
            }
        }

        return true;
    }

    public interface IListener<E>
    {
        public void limitExceeded(E oldLast);
    }
}
