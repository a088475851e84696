package com.melsaro.diagnostics.common.util.collections;

import java.util.Collections;
import java.util.ListIterator;

/**
 * The shared iterator over nothing, usable wherever an Iterator or a ListIterator is expected.
 */
public final class EmptyIterator
{
    @SuppressWarnings("rawtypes")
    public static final ListIterator EMPTY = Collections.emptyListIterator();

    private EmptyIterator()
    {
    }
}
