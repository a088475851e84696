/*
 * Keeps the buffer settings in static fields that initialize loads from properties, so every
 * instance and caller shares one configuration. Both constructors only forward to initialize with
 * the common logger, and the one without a monitor passes null. A repeated call logs a debug note
 * but still reloads each setting and replaces the logger and monitor.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class ByteBufferConfig {

    static boolean initialized;
    static boolean allocateDirect;
    static Logger logger;
    static boolean trackDeallocations;
    static int temporaryReadBufferSize;
    static int temporaryWriteBufferSize;
    static int maxBufferSize;
    static int warnBufferSize;
    static int minDirectBufferSize;
    static boolean forceDirectCopy;
    static IMonitor monitor;

    public ByteBufferConfig(final PropertiesUtil properties, final IMonitor monitor){
        ByteBufferConfig.initialize( properties, Loggers.COMMON, monitor );
    }

    public ByteBufferConfig(PropertiesUtil properties){
        ByteBufferConfig.initialize( properties, Loggers.COMMON, null );
    }

    /**
     * Passes a null monitor, so a call here clears any monitor set by an earlier call.
     */
    public synchronized static void initialize(PropertiesUtil properties, Logger logger){
        initialize(properties, logger, null);
    }

    /**
     * Synchronized on the class, so concurrent loads do not interleave their field writes; the
     * static getters read the fields without that lock.
     */
    public synchronized static void initialize(final PropertiesUtil properties, final Logger logger, final IMonitor monitor) {
        if (initialized){
            logger.debug("ByteBufferConfig.initialize() already called");
        }
        ByteBufferConfig.monitor = monitor;
        ByteBufferConfig.logger = logger;

        allocateDirect = properties.getProperty("byte.buffer.manager.allocate.direct", false);
        trackDeallocations = properties.getProperty("byte.buffer.manager.deallocation.tracking", false);
        temporaryReadBufferSize = properties.getProperty("byte.buffer.manager.temporary.read.size", 64 * 1024);
        temporaryWriteBufferSize = properties.getProperty("byte.buffer.manager.temporary.write.size", 64 * 1024);
        minDirectBufferSize = properties.getProperty("byte.buffer.manager.min.direct.buffer.size", 4 * 1024);
        // The defaults multiply out to 104857600 for the max size and 31457280 for the warn size.
        maxBufferSize = properties.getProperty("byte.buffer.manager.max.buffer.size", 100 * 1024 * 1024);  // 100M
        warnBufferSize = properties.getProperty("byte.buffer.manager.warn.buffer.size", 30 * 1024 * 1024); // 30M
        forceDirectCopy = properties.getProperty("byte.buffer.manager.force.direct.streamcopy", true);

        logger.debug("ByteBufferManager initialized:" +  " direct=" + allocateDirect  + " tracking=" + trackDeallocations +
                " temp read size=" + temporaryReadBufferSize + " temp write size=" + temporaryWriteBufferSize
                + " force direct copying=" + forceDirectCopy);
        // Set only after every field is loaded, so a failure while reading a property leaves it
        // false.
        initialized = true;
    }

    /**
     * Returns zero until initialize has run, since a static int starts at zero.
     */
    public static int getTemporaryReadBufferSize() {
        return temporaryReadBufferSize;
    }

    public static int getTemporaryWriteBufferSize() {
        return temporaryWriteBufferSize;
    }
}
