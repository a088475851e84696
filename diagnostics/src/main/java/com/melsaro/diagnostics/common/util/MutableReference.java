package com.melsaro.diagnostics.common.util;

/**
 * A holder for a reference so that it can be passed by reference.
 */

public class MutableReference<R>
{
    /**
     * The field is public and not synchronized, so sharing across threads needs outside
     * synchronization.
     */
    public R ref;
}
