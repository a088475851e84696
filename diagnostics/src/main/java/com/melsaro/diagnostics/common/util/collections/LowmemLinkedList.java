package com.melsaro.diagnostics.common.util.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list that keeps removed entries and reuses them for new elements, which cuts down on
 * garbage collection for lists that are filled and drained over and over. Its list iterators come from
 * the pool kept by LowmemListIterator. Element comparison goes through {@link #eq}, which subclasses
 * may replace. Not synchronized.
 */
public class LowmemLinkedList<T> extends AbstractSequentialList<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Sentinel of the circular list: header.next is the first element and header.previous the last. */
    transient Entry<T> header = new Entry<T>(null, null, null);
    transient int size = 0;
    /**
     * Removed entries waiting for reuse, linked through previous. Their next fields are left as they
     * were, so an iterator that has just removed an entry can still step past it.
     */
    private transient Entry<T> freeEntries;

    public LowmemLinkedList()
    {
        header.next = header.previous = header;
    }

    /**
     * Element equality used by remove(Object), indexOf and contains; two nulls are equal.
     */
    protected boolean eq(T o1, T o2)
    {
        return (null == o1) ? (null == o2) : o1.equals(o2);
    }

    int getModCount()
    {
        return modCount;
    }

    void checkForComodification(int expectedModCount)
    {
        if (modCount != expectedModCount)
        {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public boolean add(T o)
    {
        addBefore(o, header);
        return true;
    }

    @Override
    public void add(int index, T element)
    {
        addBefore(element, (index == size) ? header : entry(index));
    }

    public void addFirst(T o)
    {
        addBefore(o, header.next);
    }

    public void addLast(T o)
    {
        addBefore(o, header);
    }

    public T getFirst()
    {
        if (0 == size)
        {
            throw new NoSuchElementException();
        }
        return header.next.element;
    }

    public T getLast()
    {
        if (0 == size)
        {
            throw new NoSuchElementException();
        }
        return header.previous.element;
    }

    public T removeFirst()
    {
        return remove(header.next);
    }

    public T removeLast()
    {
        return remove(header.previous);
    }

    @Override
    public T get(int index)
    {
        return entry(index).element;
    }

    @Override
    public T set(int index, T element)
    {
        Entry<T> e = entry(index);
        T oldValue = e.element;
        e.element = element;
        return oldValue;
    }

    @Override
    public T remove(int index)
    {
        return remove(entry(index));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object o)
    {
        for (Entry<T> e = header.next; e != header; e = e.next)
        {
            if (eq((T) o, e.element))
            {
                remove(e);
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int indexOf(Object o)
    {
        int index = 0;
        for (Entry<T> e = header.next; e != header; e = e.next, index++)
        {
            if (eq((T) o, e.element))
            {
                return index;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object o)
    {
        return -1 != indexOf(o);
    }

    @Override
    public void clear()
    {
        while (header.next != header)
        {
            remove(header.next);
        }
    }

    @Override
    public ListIterator<T> listIterator(int index)
    {
        return LowmemListIterator.lowmemIterator(this, index);
    }

    /**
     * The entry at the index, walking from whichever end is nearer.
     */
    private Entry<T> entry(int index)
    {
        if (index < 0 || index >= size)
        {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        Entry<T> e = header;
        if (index < (size >> 1))
        {
            for (int i = 0; i <= index; i++)
            {
                e = e.next;
            }
        } else
        {
            for (int i = size; i > index; i--)
            {
                e = e.previous;
            }
        }
        return e;
    }

    Entry<T> addBefore(T o, Entry<T> e)
    {
        Entry<T> newEntry = freeEntries;
        if (null != newEntry)
        {
            freeEntries = newEntry.previous;
            newEntry.element = o;
            newEntry.next = e;
            newEntry.previous = e.previous;
        } else
        {
            newEntry = new Entry<T>(o, e, e.previous);
        }
        newEntry.previous.next = newEntry;
        newEntry.next.previous = newEntry;
        size++;
        modCount++;
        return newEntry;
    }

    T remove(Entry<T> e)
    {
        if (e == header)
        {
            throw new NoSuchElementException();
        }
        T result = e.element;
        e.previous.next = e.next;
        e.next.previous = e.previous;
        size--;
        modCount++;

        // keep the entry for reuse
        e.element = null;
        e.previous = freeEntries;
        freeEntries = e;
        return result;
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        s.defaultWriteObject();
        s.writeInt(size);
        for (Entry<T> e = header.next; e != header; e = e.next)
        {
            s.writeObject(e.element);
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();
        int count = s.readInt();
        header = new Entry<T>(null, null, null);
        header.next = header.previous = header;
        for (int i = 0; i < count; i++)
        {
            addBefore((T) s.readObject(), header);
        }
    }

    static class Entry<T>
    {
        T element;
        Entry<T> next;
        Entry<T> previous;

        Entry(T element, Entry<T> next, Entry<T> previous)
        {
            this.element = element;
            this.next = next;
            this.previous = previous;
        }
    }
}
