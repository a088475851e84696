package com.melsaro.diagnostics.common.util.collections;

/**
 * Identity hash map where identity hashcode in conjunction with == operator is used
 * instead hash() and equals()
 */
public class IdentityHashMap<K, V> extends OverridableHashMap<K, V>
{

    @Override
    protected int keyHash(K key)
    {
        // Keys are matched by reference, so equal but distinct objects count as different keys.
        return System.identityHashCode(key);
    }

    @Override
    protected boolean keyEquals(K key1, K key2)
    {
        return key1 == key2;
    }
}
