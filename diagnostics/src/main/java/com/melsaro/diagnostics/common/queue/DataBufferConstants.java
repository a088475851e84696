/*
 * Property keys for the data buffer: MemoryAllocator reads the max size and warning percent as
 * given, while BufferedDispatcher prefixes each SUFFIX key with the data type and a dot, e.g.
 * "log.buffer.memory.chunk.size".
 */
package com.melsaro.diagnostics.common.queue;

public class DataBufferConstants {
    public static String MEMORY_BUFFER_MAX_SIZE = "buffer.memory.allocation.max.size";
    public static String MEMORY_BUFFER_WARNING_THRESHOLD_PERCENT = "buffer.memory.warning.notification.percent";
    public static String MEMORY_BUFFER_CHUNK_SIZE_SUFFIX = "buffer.memory.chunk.size";
    public static String MEMORY_BUFFER_MIN_TIME_DELAY_MS_SUFFIX = "buffer.memory.min.time.delay.ms";
    public static String MEMORY_BUFFER_MAX_TIME_DELAY_MS_SUFFIX = "buffer.memory.max.time.delay.ms";

    public static String LOG_MESSAGE_TYPE = "log";
    public static String ERROR_TREE_MESSAGE_TYPE = "errorTree";

}
