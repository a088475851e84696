/*
 * Keeps one running total of bytes held by the queues it serves and refuses an allocation that
 * would push the total past the configured maximum. Once the total passes the warning percentage
 * it logs a rate-limited warning. Both allocateMemory and returnMemory lock this object, so the
 * check and the update happen as one step even when several queues share it.
 */
package com.melsaro.diagnostics.common.queue;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Thread safe implementation of memory allocater for data buffer queues
 */
public class MemoryAllocator implements IQueueMemoryAllocator {
    private int maxMemorySizeForAllocation = 0;

    private int warningPercent = 90;
    private int currentSize = 0;
    private PropertiesUtil properties;

    public MemoryAllocator(PropertiesUtil properties) {
        if (properties instanceof DynamicPropertiesUtil){
            DynamicPropertiesUtil dProps = (DynamicPropertiesUtil) properties;
            dProps.addListener(this, 30);
            propertiesChanged(dProps);
        } else {
            // Static properties default to a maximum of 1000 here, while propertiesChanged
            // defaults to 1000000.
            this.maxMemorySizeForAllocation = properties.getProperty(DataBufferConstants.MEMORY_BUFFER_MAX_SIZE, 1000);
            this.warningPercent =  properties.getProperty(DataBufferConstants.MEMORY_BUFFER_WARNING_THRESHOLD_PERCENT, 90);
            Loggers.DATA_BUFFER.info("MemoryAllocator: max size for allocation =" + maxMemorySizeForAllocation + ", warning threshold=" + warningPercent
                    +"%");
        }
    }

    @Override
    public synchronized boolean allocateMemory(int needMemory){
        // Example with max 1000 and 90 percent: at 850 in use, a request of 200 is refused and the
        // total stays 850, while a request of 100 raises it to 950, above the 900 threshold, and
        // warns.
        if (currentSize + needMemory > maxMemorySizeForAllocation){
            String key = "MemoryAllocator has not enough memory to allocate " + needMemory + ". The data will be lost.";
            InfrequentLogger.getInfrequentLogger(Loggers.DATA_BUFFER, key,10000L).severe(key);
            return false;
        }
        currentSize+=needMemory;
        // The product is taken as a long so that a large maximum times the percent cannot overflow
        // int.
        if (currentSize> (long) maxMemorySizeForAllocation*warningPercent/100){
            String key = "MemoryAllocator uses more then " + warningPercent +"% of allocated memory.";
            InfrequentLogger.getInfrequentLogger(Loggers.DATA_BUFFER, key,10000L).warning(key);
        }
        return true;
    }

    @Override
    public void propertiesChanged(DynamicPropertiesUtil properties) {
        this.maxMemorySizeForAllocation = properties.getProperty(DataBufferConstants.MEMORY_BUFFER_MAX_SIZE, 1000000);
        this.warningPercent =  properties.getProperty(DataBufferConstants.MEMORY_BUFFER_WARNING_THRESHOLD_PERCENT, 90);
        Loggers.DATA_BUFFER.info("MemoryAllocator: max size for allocation =" + maxMemorySizeForAllocation + ", warning threshold=" + warningPercent + "%");
    }

    @Override
    public void propertiesScanned(DynamicPropertiesUtil properties) {

    }

    @Override
    public synchronized void returnMemory(int toReturn){
        // Callers must return the same amount they allocated; Queue.poll passes the item's
        // getMemoryApproximation, as Queue.add did.
        currentSize-=toReturn;
    }
}
