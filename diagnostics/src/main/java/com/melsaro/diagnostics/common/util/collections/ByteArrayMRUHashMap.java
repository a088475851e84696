package com.melsaro.diagnostics.common.util.collections;

import com.melsaro.diagnostics.common.logging.Logger;

import java.util.Arrays;
import java.util.Date;

/**
 * MRU map keyed by byte[] contents whose entries can also be removed once they reach a given age.
 */
public class ByteArrayMRUHashMap<V> extends MRUHashMap<byte[],V>
{

    public ByteArrayMRUHashMap(int cacheSize,IMRUMessage<byte[],V> message)
    {
        super(cacheSize, message);
    }

    /**
     * Hash function.
     */
    @Override
    protected int keyHash(byte[] x)
    {
        if ((null == x))
        {
            return 0;
        }

        // use a hash over the bytes
        return ByteArrayHash.staticHash(x);
    }

    /**
     * Compare two byte arrays for equality by their contents. Two null keys are equal.
     */
    @Override
    protected boolean keyEquals(byte[] x, byte[] y)
    {
        if ((null != x) && (null != y))
        {
            // neither is null, compare the contents
            return Arrays.equals(x, y);
        } else
        {
            // if either is null, they are equal only if both are null
            return ((null == x) && (null == y));
        }
    }

    public static class MRUAgedEntry<V> extends MRUEntry<byte[], V>
    {
        /**
         * Long.MAX_VALUE marks an entry whose aging has not started yet.
         */
        private long ageTime = Long.MAX_VALUE;

        MRUAgedEntry(int h, byte[] k, V v, Entry<byte[], V> n, MRUHashMap<byte[], V> m)
        {
            super(h, k, v, n, m);

        }

        long getAgeTime()
        {
            return ageTime;
        }

        void setAgeTime(long ageTime)
        {
            this.ageTime = ageTime;
        }
    }

    /**
     * Walks from the oldest entry toward newer ones. An entry is first stamped with the current
     * time, and is removed on a later call once ageLimit ms have passed. Example: stamped at 1000
     * with ageLimit 500, it is removed by a call at 1500 or later. Returns the number removed;
     * returns 0 if the map is empty or ageLimit <= 0.
     */
    public long ageOffTail(long ageLimit, Logger logger, boolean debug)
    {
        if (!isEmpty() && ageLimit > 0)
        {
            long removals = 0;
            MRUEntry<byte[], V> oldestEntry;
            long time;
            MRUEntry nextOldest;
            long now = System.currentTimeMillis();
            oldestEntry = peekAtOldestEntry();

            while (oldestEntry != null && oldestEntry instanceof MRUAgedEntry)
            {
                MRUAgedEntry agedEntry = (MRUAgedEntry)oldestEntry;
                //get the agetime
                time = agedEntry.getAgeTime();

                if (time == Long.MAX_VALUE)
                {
                    // no age time yet: start aging this entry from now
                    agedEntry.setAgeTime(now);
                    // Stamping does not stop the walk, so every unstamped entry from the oldest
                    // end is stamped on this call.
                    oldestEntry = oldestEntry.getMruPrev();
                }
                //see if it's old enough to be over the limit
                else if (time <= (now - ageLimit))
                {
                    try
                    {
                        // cache the next oldest entry before the removal of the current oldest entry
                        nextOldest = oldestEntry.getMruPrev();
                        this.remove(oldestEntry.getKey());
                    } catch (Exception e)
                    {
                        if (debug)
                        {
                            logger.debug("Removing old entry from MRU based on age exception " + e.getMessage());
                        }
                        // Stops on the first failure and returns the count removed so far.
                        return removals;
                    }

                    removals++;
                    if (debug)
                    {
                        logger.debug("Removed old entry from MRU based on age endTime=" + new Date(time));
                    }

                    // update the oldest entry
                    oldestEntry = nextOldest;

                } else
                {
                    // stop once the oldest remaining entry is not old enough to be over the limit
                    oldestEntry = null;
                }
            }

            return removals;
        }

        return 0;
    }

    @Override
    MRUAgedEntry<V> actuallyCreateEntry(int hash, byte[] key, V value,
                                               Entry<byte[], V> next)
    {
        return new MRUAgedEntry<V>(hash, key, value, next, this);
    }
}
