package com.melsaro.diagnostics.common.queue;

import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;

/**
 * A single memory budget shared by all queues; each allocation must be matched by a return of the
 * same size.
 */
public interface IQueueMemoryAllocator extends DynamicPropertiesUtil.Listener{

    /**
     * Allocates memory.
     * @param needMemory memory size in bytes
     * @return true if memory has been allocated; false otherwise
     */
    boolean allocateMemory(int needMemory);


    /**
     * Returns memory to pool
     * @param toReturn memory size in bytes
     */
    void returnMemory(int toReturn);
}
