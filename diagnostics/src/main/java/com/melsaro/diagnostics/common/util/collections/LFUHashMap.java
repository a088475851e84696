package com.melsaro.diagnostics.common.util.collections;

/**
 * A HashMap implementation that caches entries based off of how frequently they are used, and removes
 * them if the cache exceeds its maximum size, starting first with the entries with the smallest hit
 * counts.
 */
public class LFUHashMap<K, V> extends LowmemHashMap<K, V>
{
    private int maxCacheSize;
    /**
     * Sentinel of a circular list ordered by access count, highest after the header and lowest
     * before it. Its count of MAX_VALUE stops the backward search in recordAccess.
     */
    private final LFUEntry<K, V> lfuHeader = new LFUEntry<K, V>();

    public LFUHashMap()
    {
        this(512);
    }

    public LFUHashMap(int maxSize)
    {
        setMaxSize(maxSize);

        lfuHeader.before = lfuHeader.after = lfuHeader;
        // Guarantees the while loop in recordAccess ends at the header at the latest.
        lfuHeader.accessCount = Integer.MAX_VALUE;
    }

    public void setMaxSize(int maxSize)
    {
        if (maxSize < 1)
        {
            // At least 1 is required so that eviction always leaves room for the new entry.
            throw new IllegalArgumentException("The max size of LFUHashMap must be greater than 0.");
        }
        this.maxCacheSize = maxSize;
    }

    @Override
    LFUEntry<K, V> actuallyCreateEntry(int hash, K key, V value, Entry<K, V> next)
    {
        return new LFUEntry<K, V>(hash, key, value, next, this);
    }

    static class LFUEntry<K, V> extends LowmemEntry<K, V>
    {
        private LFUEntry<K, V> after;
        private LFUEntry<K, V> before;
        private int accessCount = 0;

        private LFUEntry()
        {
        }

        LFUEntry(int h, K k, V v, Entry<K, V> n, LFUHashMap<K, V> m)
        {
            super(h, k, v, n, m);
        }

        @Override
        void recordAccess()
        {
            LFUHashMap lfuHashMap = (LFUHashMap) map;

            accessCount++;

            // A null link means the entry is not yet in the list. It is added at the low-count
            // end, after first evicting the least used entry if the map has exceeded its maximum.
            if (null == after)
            {
                //this entry is new and must be inserted
                if (lfuHashMap.size() > lfuHashMap.maxCacheSize)
                {
                    //too big, clean something out
                    lfuHashMap.remove(lfuHashMap.lfuHeader.before.getKey());
                }

                //now insert
                lfuHashMap.lfuHeader.before.after = this;
                after = lfuHashMap.lfuHeader;
                before = lfuHashMap.lfuHeader.before;
                lfuHashMap.lfuHeader.before = this;
            } else if (this == lfuHashMap.lfuHeader.after)
            {
                //the most frequently used entry was access, no need to alter the queue
                return;
            } else if (before.accessCount >= accessCount)
            {
                //this entry is already after the previous entry, no need to rearrange
                //(this if clause is just an efficiency consideration, nothing needs to happen if its in the right spot)
                return;
            } else
            {
                //the element is in the queue and the access count has changed, find the
                //the entry after which this one belongs, then insert
                LFUEntry<K, V> target = before;
                // Moves backward past every entry with a lower count; target ends up as the first
                // entry whose count is >= this one.
                while (target.accessCount < accessCount)
                {
                    target = target.before;
                }

                //now adjust the pointers to undo existing entry position
                before.after = after;
                after.before = before;

                //now insert into this spot

                target.after.before = this;
                after = target.after;
                before = target;
                target.after = this;
            }
        }

        @Override
        void recordRemoval()
        {
            LFUHashMap lfuHashMap = (LFUHashMap) map;

            if (this == lfuHashMap.lfuHeader)
            {
                throw new IllegalStateException("Can't remove the header!!");
            }

            super.recordRemoval();

            //remove from list
            before.after = after;
            after.before = before;
            before = null;
            after = null;
            accessCount = 0;
        }
    }
}
