package com.melsaro.diagnostics.common.util.collections;

/**
 * Hash map that holds at most a maximum number of entries, evicting the
 * least recently used entry when that size is exceeded.
 *
 */
public class MRUHashMap<K,V> extends LowmemHashMap<K,V>
{
    private IMRUMessage<K,V> message;
    private int maxCacheSize;

    /**
     * Constructs an empty <tt>MRUHashMap</tt> with the
     * specified maximum cache size.
     *
     * @param message a message for symbol overflows
     * @param maxCacheSize max number of elements in the map
     **/
    public MRUHashMap(int maxCacheSize, IMRUMessage<K,V> message)
    {
        super();
        this.message = message;
        this.maxCacheSize = maxCacheSize;
        // initialize the MRU
        mruHeader.mruNext = mruHeader.mruPrev = mruHeader;
    }

    /**
     * Constructs an empty <tt>MRUHashMap</tt> with the
     * specified maximum cache size.
     *
     * @param maxCacheSize max number of elements in the map
     **/
    public MRUHashMap(int maxCacheSize)
    { this(maxCacheSize,null); }

    /**
     * Constructs an empty <tt>MRUHashMap</tt> with the default size.
     **/
    public MRUHashMap()
    { this(512); }


    public void setMaxSize(int maxSize)
    { maxCacheSize = maxSize; }

    public void setMessage(IMRUMessage<K,V> message)
    { this.message = message; }

    MRUEntry<K,V> actuallyCreateEntry(int arg, K key, V value, OverridableHashMap.Entry<K,V> next)
    { return new MRUEntry(arg,key,value,next,this); }

    /**
     * Sentinel of the circular recency list: mruNext is the newest entry and mruPrev is the
     * oldest.
     */
    private final MRUEntry<K,V> mruHeader = new MRUEntry();

    /**
     * a commonly used message notifying the user that the
     * hash table has overflowed, and is no longer a cache.
     */
    public interface IMRUMessage<K,V> {
        /** called each time the max size is exceeded and the oldest entry is evicted
         * @param key  the key of the evicted entry
         * @param value  the value of the evicted entry
         * @return true iff you want to keep getting notified
         */
        public boolean maxSizeReached( K key,  V value );
    }

    /**
     * Returns the least recently used entry, or null when the map is empty.
     */
    public MRUEntry<K,V> peekAtOldestEntry()
    {
        MRUEntry<K,V> lastEntry = mruHeader.mruPrev;
        if (lastEntry==mruHeader)
            lastEntry=null;
        return lastEntry;
    }

private void dumpList()
{
MRUEntry<K,V> dump = mruHeader.mruNext;
for (int i = 0; mruHeader != dump && i <= size(); dump=dump.mruNext,i++)
{
System.out.println("  - Key - " + dump.hashCode() + " - " + dump.getKey());
System.out.println(
"                ----- prev " + (dump.mruPrev == null ? "null" : dump.mruPrev.hashCode()+"") + ", next " + (dump.mruNext == null ? "null" : dump.mruNext.hashCode()+"")
);
}
}

    static class MRUEntry<K,V> extends LowmemEntry<K,V>
    {
        private MRUEntry<K,V> mruNext;
        private MRUEntry<K,V> mruPrev;

        MRUEntry<K,V> getMruPrev()
        {
            MRUEntry<K,V> prev = mruPrev;
            // Hides the sentinel so callers see null at the end of the list.
            return (prev == ((MRUHashMap) map).mruHeader) ? null : prev;
        }

        private MRUEntry(){ super(); }

        MRUEntry(int argHash, K key, V value, OverridableHashMap.Entry<K,V> next, MRUHashMap<K,V> map)
        { super(argHash,key,value,next,map); }

        /**
         * Moves this entry to the front of the recency list on every access or insert, then evicts
         * the oldest entry if the size is over the limit.
         */
        void recordAccess()
        {
            super.recordAccess();
            MRUHashMap<K,V> mruHashMap = (MRUHashMap) map;

// is this an update? the remove is only necessary in case i need to "splice out"
            if (null != mruNext)
            {
                // it's already the first in the list, nothing to update!
                if (this == mruHashMap.mruHeader.mruNext)
                    return;
                // remove from list
                mruPrev.mruNext = mruNext;
                mruNext.mruPrev = mruPrev;
            }

            // splice in as first
            mruHashMap.mruHeader.mruNext.mruPrev = this;
            mruNext = mruHashMap.mruHeader.mruNext;
            mruPrev = mruHashMap.mruHeader;
            mruHashMap.mruHeader.mruNext = this;

            // evict the least recently used entry
            if (mruHashMap.size() > mruHashMap.maxCacheSize)
            {
                // Key and value are read before removal so the listener can still receive them.
                MRUEntry<K,V> lastEntry = mruHashMap.mruHeader.mruPrev;
                K last= lastEntry.getKey();
                V lastValue= lastEntry.getValue();
                mruHashMap.remove(last);

                if (null!= mruHashMap.message)
                {
                    if (!mruHashMap.message.maxSizeReached(last, lastValue))
                        // stop notifying once the listener declines
                        mruHashMap.message = null;
                }
            }
        }

        void recordRemoval()
        {
            MRUHashMap<K,V> mruHashMap = (MRUHashMap) map;
            super.recordRemoval();

            // The sentinel holds no map slot, so removing it would break the circular list.
            if (this == mruHashMap.mruHeader)
                throw new IllegalStateException("Can't remove the header!!");

            // splice me out
            mruPrev.mruNext = mruNext;
            mruNext.mruPrev = mruPrev;
            // Cleared links mark the entry as unlinked for a later recordAccess.
            mruPrev = null;
            mruNext = null;
        }
    }

}
