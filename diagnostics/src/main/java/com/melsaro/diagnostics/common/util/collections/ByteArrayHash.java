package com.melsaro.diagnostics.common.util.collections;

/**
 * Content hash for byte[] keys.
 */
public final class ByteArrayHash
{
    private static final int FNV_32_OFFSET_BASIS = 0x811c9dc5;
    private static final int FNV_32_PRIME = 0x01000193;

    private ByteArrayHash()
    {
    }

    /**
     * 32-bit FNV-1a hash of the bytes; arrays with the same contents hash alike.
     */
    public static int staticHash(byte[] bytes)
    {
        int hash = FNV_32_OFFSET_BASIS;
        for (byte b : bytes)
        {
            hash ^= (b & 0xff);
            hash *= FNV_32_PRIME;
        }
        return hash;
    }
}
