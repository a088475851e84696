package com.melsaro.diagnostics.common.queue;

/**
 * Items are counted against the shared buffer's memory limit by their approximate size.
 */
public interface IQueueItem {

    /**
     * Return approximation of memory about this object
     * It should contains approximate objects size as long as string datatypes
     * @return memory approximation in bytes
     */
    int getMemoryApproximation();

}
