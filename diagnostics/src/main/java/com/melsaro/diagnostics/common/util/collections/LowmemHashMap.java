package com.melsaro.diagnostics.common.util.collections;

/**
 * This hashmap keeps removed entries in an entry cache and reuses them for new entries, which can cut down
 * on garbage collection.  By default each map has its own private entry cache; a cache can also be supplied.
 */
public class LowmemHashMap<K, V> extends OverridableHashMap<K, V>
{
    private EntryCache<K, V> cache;

    public LowmemHashMap(int initialCapacity, EntryCache<K, V> cache)
    {
        // call super's constructor
        super(initialCapacity);

        if (null == cache)
        {
            throw new NullPointerException("EntryCache must be specified");
        }

        this.cache = cache;
    }

    /**
     * This constructor creates a HashMap that uses the given entry cache
     */
    public LowmemHashMap(EntryCache<K, V> cache)
    {
        this(16, cache);
    }

    /**
     * This constructor creates a HashMap with a private entry cache
     */
    public LowmemHashMap(int initialCapacity)
    {
        this(initialCapacity, new EntryCache<K, V>());
    }

    /**
     * This constructor creates a HashMap with a private entry cache
     */
    public LowmemHashMap()
    {
        this(16);
    }

    @Override
    final Entry<K, V> createEntry(int hash, K key, V value, Entry<K, V> next)
    {
        // Reused entries come from the cache stack first; a new object is allocated only when the
        // cache is empty.
        LowmemEntry<K, V> ret = cache.getEntry();

        if (null != ret)
        {
            // A cached entry must have had its map cleared by recordRemoval; a non-null map means
            // it is still in use somewhere.
            if (null != ret.map)
            {
                throw new IllegalStateException("An entry in the cache can't have a valid map associated with it!! [" +
                        System.identityHashCode(ret) + "]");
            }

            //the entry was returned as a free node, re-use it
            ret.hash = hash;
            ret.key = key;
            ret.value = value;
            ret.next = next;
            ret.map = this;
        } else
        {
            ret = actuallyCreateEntry(hash, key, value, next);
        }

        return ret;
    }

    LowmemEntry<K, V> actuallyCreateEntry(int hash, K key, V value, Entry<K, V> next)
    {
        return new LowmemEntry<K, V>(hash, key, value, next, this);
    }

    /**
     * Entry that, when removed, is returned to its map's entry cache so it can be reused.
     * This has the potential to seriously cut down on garbage collection.
     */
    static class LowmemEntry<K, V> extends Entry<K, V>
    {
        public LowmemEntry()
        {
        }

        LowmemEntry(int h, K k, V v, Entry<K, V> n, OverridableHashMap<K, V> m)
        {
            super(h, k, v, n, m);
        }

        @Override
        void recordRemoval()
        {
            super.recordRemoval();

            // remember the chained entry before returnEntry() overwrites next
            Entry<K, V> nextEntry = next;

            //if another thread attempts to hit this entry after this point
            //it won't match the hash of anything in a map so we'll be ok
            key = null;
            value = null;

            final LowmemHashMap<K, V> lhm = (LowmemHashMap<K, V>) map;

            lhm.cache.returnEntry(this);
            // Cleared after returnEntry because lhm was read from this field; a null map also
            // marks the entry as free, as createEntry checks.
            map = null;

            //if nextEntry != null, we need to implement the cascading remove
            //in order to keep from overflowing the stack
            while (null != nextEntry)
            {
                Entry<K, V> entry = nextEntry;
                nextEntry = entry.next;
                entry.next = null;
                entry.recordRemoval();
            }
        }
    }

    /**
     * Entry cache implementation that clients can reuse.  Removed entries are pushed onto a stack
     * and popped off again when new entries are needed.
     */
    public static class EntryCache<K, V>
    {
        /**
         * Top of a stack of free entries, linked through their next fields; not thread-safe unless
         * SynchronizedEntryCache is used.
         */
        LowmemEntry<K, V> cacheNext = null;

        public LowmemEntry<K, V> getEntry()
        {
            LowmemEntry<K, V> ret = null;
            if (null != cacheNext)
            {
                ret = cacheNext;
                cacheNext = (LowmemEntry<K, V>) ret.next;
                ret.next = null;
            }

            return ret;
        }

        public void returnEntry(LowmemEntry<K, V> entry)
        {
            //put the new element on the top of the stack
            entry.next = cacheNext;
            cacheNext = entry;
        }

        /**
         * uses a linked list to count
         * the number of currently outstanding nodes
         */
        public int size()
        {
            int size = 0;

            Entry e = cacheNext;

            while (null != e)
            {
                e = e.next;
                size++;
            }

            return size;
        }
    }

    public static class SynchronizedEntryCache<K, V> extends EntryCache<K, V>
    {
        @Override
        public synchronized LowmemEntry<K, V> getEntry()
        {
            return super.getEntry();
        }

        @Override
        public synchronized void returnEntry(LowmemEntry<K, V> entry)
        {
            super.returnEntry(entry);
        }

        @Override
        public synchronized int size()
        {
            return super.size();
        }
    }

    private void dumpCache()
    {
        LowmemEntry<K, V> dump = cache.cacheNext;

        while (null != dump)
        {
            System.out.println("  - Key - " + dump.hashCode() + " - " + dump.getKey());
            System.out.println("    ----------- next " + (dump.next == null ? "null" : dump.next.hashCode() + ""));
            dump = (LowmemEntry<K, V>) dump.next;
        }
    }

    @Override
    public String getName()
    {
        return super.getName() + " (private cache)";
    }
}
