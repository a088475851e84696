package com.melsaro.diagnostics.common.util.collections;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A typed view of a map whose own type does not carry the key and value types; every call goes to
 * the wrapped map, so its rules (such as eviction) still apply.
 */
public class TypeSafeMap<K, V> extends AbstractMap<K, V>
{
    private final Map<K, V> map;

    public TypeSafeMap(Map<K, V> map)
    {
        this.map = map;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return map.entrySet();
    }

    @Override
    public int size()
    {
        return map.size();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    @Override
    public V get(Object key)
    {
        return map.get(key);
    }

    @Override
    public V put(K key, V value)
    {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key)
    {
        return map.remove(key);
    }

    @Override
    public void clear()
    {
        map.clear();
    }
}
