/*
 * Holds the LFUHashMap passed to its constructor, fixed for its lifetime.
 */
package com.melsaro.diagnostics.common.util.collections;

class LFUHashMapClosure {
    
    private final LFUHashMap owner;
    
    public LFUHashMapClosure(LFUHashMap map) {
        super();
        this.owner = map;
    }
}
