/*
 * Keeps elements in a set backed by an MRUHashMap, so once the cache size is exceeded the least
 * recently used element is evicted (512 by default); the setters cast the inherited map to reach
 * it.
 */
package com.melsaro.diagnostics.common.util.collections;

public class MRUHashSet<T> extends OverridableHashSet<T>
{   
    public MRUHashSet()
    { super(new MRUHashMap()); }

    public MRUHashSet(int cacheSize, MRUHashMap.IMRUMessage<T, Object> message)
    { super(new MRUHashMap(cacheSize, message)); }

    public MRUHashSet(int cacheSize)
    { this(cacheSize, null); }

    public void setMaxSize(int maxSize)
    { ((MRUHashMap) map).setMaxSize(maxSize); }

    public void setMessage(MRUHashMap.IMRUMessage<T, Object> message)
    { ((MRUHashMap) map).setMessage(message); }
}
