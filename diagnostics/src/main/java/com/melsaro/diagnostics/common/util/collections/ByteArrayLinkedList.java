package com.melsaro.diagnostics.common.util.collections;

import java.util.Arrays;

/**
 * Provides an implementation of LowmemLinkedList for byte[]'s.  It does a deep equality check of
 * the byte arrays.
 */
public class ByteArrayLinkedList extends LowmemLinkedList<byte[]>
{
    private static final long serialVersionUID = 876323262645176354L;


    /*
     * @see com.melsaro.diagnostics.common.util.collections.LowmemLinkedList#eq(java.lang.Object, java.lang.Object)
     */
    @Override
    protected boolean eq(byte[] o1, byte[] o2)
    {
        // Content comparison; Arrays.equals also treats two nulls as equal.
        return Arrays.equals(o1, o2);
    }
}
