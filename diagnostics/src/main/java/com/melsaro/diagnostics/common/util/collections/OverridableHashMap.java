package com.melsaro.diagnostics.common.util.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A chained hash map whose hashing, key comparison and entries can be replaced by subclasses.
 * <p>
 * Subclasses change how keys are hashed and compared through {@link #keyHash} and {@link #keyEquals},
 * supply their own entry objects through {@link #createEntry}, and follow the life of each entry through
 * {@link Entry#recordAccess()} (called when an entry is inserted, replaced or read with get) and
 * {@link Entry#recordRemoval()} (called once an entry is out of the table). An entry is unlinked from
 * its bucket chain before recordRemoval is called, and removals are counted in {@link #size()} before
 * the hook runs, so a hook may remove further entries from the map. Not synchronized.
 */
public class OverridableHashMap<K, V> extends AbstractMap<K, V>
{
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final int MAXIMUM_CAPACITY = 1 << 30;
    static final float LOAD_FACTOR = 0.75f;

    /** Bucket heads; the length is always a power of two. */
    Entry<K, V>[] table;
    int size;
    /** The size at which the table doubles. */
    int threshold;
    int modCount;

    private transient Set<Map.Entry<K, V>> entrySet;

    public OverridableHashMap()
    {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public OverridableHashMap(int initialCapacity)
    {
        if (initialCapacity < 0)
        {
            throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
        }
        int capacity = 1;
        while (capacity < initialCapacity && capacity < MAXIMUM_CAPACITY)
        {
            capacity <<= 1;
        }
        table = newTable(capacity);
        threshold = (int) (capacity * LOAD_FACTOR);
    }

    @SuppressWarnings("unchecked")
    private Entry<K, V>[] newTable(int capacity)
    {
        return new Entry[capacity];
    }

    /**
     * Hash of a key; the default is the key's own hashCode, 0 for null.
     */
    protected int keyHash(K key)
    {
        return (null == key) ? 0 : key.hashCode();
    }

    /**
     * Key comparison; the default is equals, with two nulls equal.
     */
    protected boolean keyEquals(K key1, K key2)
    {
        return (key1 == key2) || ((null != key1) && key1.equals(key2));
    }

    /**
     * Spreads the bits of keyHash so that keys differing only in high bits do not all fall into one
     * bucket of the power-of-two table.
     */
    private int hash(K key)
    {
        int h = keyHash(key);
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    private static int indexFor(int hash, int length)
    {
        return hash & (length - 1);
    }

    /**
     * Makes the entry for a new mapping; subclasses return their own entry types.
     */
    Entry<K, V> createEntry(int hash, K key, V value, Entry<K, V> next)
    {
        return new Entry<K, V>(hash, key, value, next, this);
    }

    /**
     * A name for this map, used in diagnostics.
     */
    public String getName()
    {
        return getClass().getName();
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public boolean isEmpty()
    {
        return 0 == size;
    }

    @SuppressWarnings("unchecked")
    final Entry<K, V> getEntry(Object key)
    {
        K k = (K) key;
        int h = hash(k);
        for (Entry<K, V> e = table[indexFor(h, table.length)]; null != e; e = e.next)
        {
            if (e.hash == h && keyEquals(e.key, k))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the value for the key and records the access on its entry.
     */
    @Override
    public V get(Object key)
    {
        Entry<K, V> e = getEntry(key);
        if (null == e)
        {
            return null;
        }
        V value = e.value;
        e.recordAccess();
        return value;
    }

    /**
     * Looks the key up without recording an access.
     */
    @Override
    public boolean containsKey(Object key)
    {
        return null != getEntry(key);
    }

    @Override
    public V put(K key, V value)
    {
        int h = hash(key);
        int i = indexFor(h, table.length);
        for (Entry<K, V> e = table[i]; null != e; e = e.next)
        {
            if (e.hash == h && keyEquals(e.key, key))
            {
                V oldValue = e.value;
                e.value = value;
                e.recordAccess();
                return oldValue;
            }
        }

        modCount++;
        Entry<K, V> e = createEntry(h, key, value, table[i]);
        table[i] = e;
        size++;
        // The new entry is counted before its hook runs, so a size-bounded map can evict here.
        e.recordAccess();
        if (size >= threshold)
        {
            resize(2 * table.length);
        }
        return null;
    }

    private void resize(int newCapacity)
    {
        Entry<K, V>[] oldTable = table;
        if (oldTable.length >= MAXIMUM_CAPACITY)
        {
            threshold = Integer.MAX_VALUE;
            return;
        }
        Entry<K, V>[] newTable = newTable(newCapacity);
        for (int j = 0; j < oldTable.length; j++)
        {
            Entry<K, V> e = oldTable[j];
            while (null != e)
            {
                Entry<K, V> next = e.next;
                int i = indexFor(e.hash, newCapacity);
                e.next = newTable[i];
                newTable[i] = e;
                e = next;
            }
        }
        table = newTable;
        threshold = (int) (newCapacity * LOAD_FACTOR);
    }

    @Override
    public V remove(Object key)
    {
        return removeEntryForKey(key);
    }

    /**
     * Unlinks the entry for the key and calls its recordRemoval hook. Returns the value the entry had
     * (read before the hook, which may clear or reuse the entry), or null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    final V removeEntryForKey(Object key)
    {
        K k = (K) key;
        int h = hash(k);
        int i = indexFor(h, table.length);
        Entry<K, V> prev = null;
        for (Entry<K, V> e = table[i]; null != e; prev = e, e = e.next)
        {
            if (e.hash == h && keyEquals(e.key, k))
            {
                modCount++;
                size--;
                if (null == prev)
                {
                    table[i] = e.next;
                } else
                {
                    prev.next = e.next;
                }
                e.next = null;
                V oldValue = e.value;
                e.recordRemoval();
                return oldValue;
            }
        }
        return null;
    }

    @Override
    public void clear()
    {
        modCount++;
        Entry<K, V>[] tab = table;
        table = newTable(tab.length);
        size = 0;
        for (int i = 0; i < tab.length; i++)
        {
            Entry<K, V> e = tab[i];
            tab[i] = null;
            while (null != e)
            {
                Entry<K, V> next = e.next;
                e.next = null;
                e.recordRemoval();
                e = next;
            }
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        if (null == entrySet)
        {
            entrySet = new AbstractSet<Map.Entry<K, V>>()
            {
                @Override
                public Iterator<Map.Entry<K, V>> iterator()
                {
                    return new EntryIterator();
                }

                @Override
                public int size()
                {
                    return size;
                }

                @Override
                public void clear()
                {
                    OverridableHashMap.this.clear();
                }
            };
        }
        return entrySet;
    }

    private class EntryIterator implements Iterator<Map.Entry<K, V>>
    {
        private Entry<K, V> next;
        private int index;
        private Entry<K, V> current;
        private int expectedModCount = modCount;

        EntryIterator()
        {
            advance();
        }

        private void advance()
        {
            Entry<K, V>[] tab = table;
            while (null == next && index < tab.length)
            {
                next = tab[index++];
            }
        }

        public boolean hasNext()
        {
            return null != next;
        }

        public Map.Entry<K, V> next()
        {
            if (modCount != expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
            if (null == next)
            {
                throw new NoSuchElementException();
            }
            current = next;
            next = current.next;
            advance();
            return current;
        }

        public void remove()
        {
            if (null == current)
            {
                throw new IllegalStateException();
            }
            if (modCount != expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
            K key = current.key;
            current = null;
            removeEntryForKey(key);
            expectedModCount = modCount;
        }
    }

    /**
     * A mapping in the table, chained through next. The map field points at the owning map.
     */
    static class Entry<K, V> implements Map.Entry<K, V>
    {
        int hash;
        K key;
        V value;
        Entry<K, V> next;
        OverridableHashMap<K, V> map;

        Entry()
        {
        }

        Entry(int hash, K key, V value, Entry<K, V> next, OverridableHashMap<K, V> map)
        {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
            this.map = map;
        }

        public K getKey()
        {
            return key;
        }

        public V getValue()
        {
            return value;
        }

        public V setValue(V newValue)
        {
            V oldValue = value;
            value = newValue;
            return oldValue;
        }

        /**
         * Called when the entry is inserted, its value replaced, or it is read with get.
         */
        void recordAccess()
        {
        }

        /**
         * Called after the entry has left the table.
         */
        void recordRemoval()
        {
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
            Object k = other.getKey();
            Object v = other.getValue();
            return (key == k || (null != key && key.equals(k))) && (value == v || (null != value && value.equals(v)));
        }

        @Override
        public int hashCode()
        {
            return (null == key ? 0 : key.hashCode()) ^ (null == value ? 0 : value.hashCode());
        }

        @Override
        public String toString()
        {
            return key + "=" + value;
        }
    }
}
