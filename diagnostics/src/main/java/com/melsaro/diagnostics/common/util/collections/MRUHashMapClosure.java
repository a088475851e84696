/*
 * Holds a fixed reference to one MRUHashMap, set once at construction.
 */
package com.melsaro.diagnostics.common.util.collections;

class MRUHashMapClosure
{

    private final MRUHashMap owner;

    public MRUHashMapClosure(MRUHashMap mruhashmap)
    {
        super();
        owner = mruhashmap;
    }
}
