/*
 * Writes a memory snapshot to the common logger: heap and non-heap totals, objects pending
 * finalization, then current, peak and last-collection usage for each memory pool, all between
 * begin and end marker lines.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

public class SystemStatistics {
    public static final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    public static void logCurrentStatus() {
        Loggers.COMMON.info("*** Begin System Statistics Dump ***");
        MemoryUsage heapMemory = memoryMXBean.getHeapMemoryUsage();
        Loggers.COMMON.info("  Overall Heap Memory: " + memoryUsageToString(heapMemory));
        MemoryUsage nonHeapMemory = memoryMXBean.getNonHeapMemoryUsage();
        Loggers.COMMON.info("  Overall Non-Heap Memory: " + memoryUsageToString(nonHeapMemory));
        Loggers.COMMON.info("  Finalizer Queue: " + memoryMXBean.getObjectPendingFinalizationCount());

        for (MemoryPoolMXBean gcmx : ManagementFactory.getMemoryPoolMXBeans()) {
            Loggers.COMMON.info("  " + gcmx.getName() + " Current: " + memoryUsageToString(gcmx.getUsage()));
            Loggers.COMMON.info("  " + gcmx.getName() + " Peak: " + memoryUsageToString(gcmx.getPeakUsage()));
            // getCollectionUsage may return null for pools that do not support it, which
            // memoryUsageToString prints as {N/A}.
            Loggers.COMMON.info("  " + gcmx.getName() + " At last collection: " + memoryUsageToString(gcmx.getCollectionUsage()));
        }

        Loggers.COMMON.info("*** End System Statistics Dump ***");

    }

    static String memoryUsageToString(MemoryUsage usage) {
        if (usage == null) {
            return ("{N/A}");
        }

        float used = usage.getUsed();
        float max = usage.getMax();
        // Floats avoid long integer division; 300 MB used of 1024 MB gives 29.29, shown as 29
        // after the int cast.
        float percent = used / max * 100;

        return "(" + (int) percent + "%): " + usage;

    }
}
