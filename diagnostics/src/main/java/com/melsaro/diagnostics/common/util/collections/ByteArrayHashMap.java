package com.melsaro.diagnostics.common.util.collections;

import java.util.Arrays;

/**
 * HashMap where key is a byte[]
 */
public class ByteArrayHashMap<V> extends OverridableHashMap<byte[], V>
{


    /**
     * Hash function.
     */
    @Override
    protected int keyHash(byte[] key)
    {
        // A null key hashes to 0 and may share a bucket with keys whose content hash is 0.
        if (key == null)
            return 0;

        // use a hash over the bytes
        return ByteArrayHash.staticHash(key);
    }

    @Override
    protected boolean keyEquals(byte[] key1, byte[] key2)
    {
        // Comparison is by content, so two distinct arrays holding the same bytes count as the
        // same key.
        if ((null == key1) || (null == key2))
        {
            // one or the other is a null byte[], don't attempt Arrays.equals
            return ((null == key1) && (null == key2));
        }

        // utilize the function provided by java.util.Arrays to compare the byte[]
        return Arrays.equals(key1, key2);
    }


}
