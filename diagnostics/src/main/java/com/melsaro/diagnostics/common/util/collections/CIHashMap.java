package com.melsaro.diagnostics.common.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A Tiny HashMap implementation that is specialized for a case insensitive
 *  map implementation. It will only allow a map with keys that are CIStrings
 *  of key=value objects, both of any type
 */
public class CIHashMap extends HashMap
{
    //No Name Constructor
    public CIHashMap()
    {
        super();
    }

    //Capacity Constructor
    public CIHashMap(int initialCapacity)
    {
        super(initialCapacity);
    }

    //Capacity and load factor constructor
    public CIHashMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    /**
     * Copying from a plain map is refused because its keys would not be wrapped as CIString.
     */
    public CIHashMap(Map t)
    {
        throw new RuntimeException("CIHashMap doesn't support this");
    }

    // Looks up a String key case-insensitively.
    public boolean containsKey(String key)
    {
        // Wraps the key so the lookup matches CIString keys stored by put(String, Object).
        return super.containsKey(new CIString(key));
    }

    /**
     * Refused for the same reason as the Map constructor.
     */
    public void putAll(Map t)
    {
        throw new RuntimeException("CIHashMap doesn't support this");
    }

    // Looks up a String key case-insensitively.
    public Object get(String key)
    {
        return super.get(new CIString(key));
    }

    public Object get(CIString key)
    {
        return super.get(key);
    }

    /**
     * Stores the value under a case insensitive key.
     */
    public Object put(String key, Object value)
    {
        // Must be paired with the String or CIString lookups; a raw get(Object) with a String will
        // not find this entry.
        return super.put(new CIString(key), value);
    }

    public Object put(CIString key, Object value)
    {
        return super.put(key, value);
    }

    /**
     * Removes the entry for a case insensitive key.
     */
    public Object remove(String key)
    {
        return super.remove(new CIString(key));
    }

    public Object remove(CIString key)
    {
        return super.remove(key);
    }

}
