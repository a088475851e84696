package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.security.PrivilegedAction;

/**
 * Frees a mapped buffer's memory now instead of waiting for garbage collection, through the
 * buffer's cleaner as sun.misc.Unsafe.invokeCleaner runs it (the JDK's own Cleaner class is no
 * longer reachable).
 */
class UnmappingPrivilegedAction implements PrivilegedAction {
    private final MappedByteBuffer buffer;
    private static final Object UNSAFE;
    private static final Method INVOKE_CLEANER;

    static {
        Object unsafe = null;
        Method invokeCleaner = null;
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            unsafe = theUnsafe.get(null);
            invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
        } catch (Throwable t) { // just log the error, unmapping is only an optimization
            Loggers.ARCHIVE.severe(t, t);
        }
        UNSAFE = unsafe;
        INVOKE_CLEANER = invokeCleaner;
    }

    UnmappingPrivilegedAction(MappedByteBuffer buffer) {
        this.buffer = buffer;
    }

    public Object run() {
        Boolean manuallyCleaned = Boolean.FALSE;
        try {
            // The cleaner runs at most once per buffer, whoever calls it first.
            if (INVOKE_CLEANER != null) {
                manuallyCleaned = Boolean.TRUE;
                INVOKE_CLEANER.invoke(UNSAFE, buffer);
            }
        } catch (Exception e) {
            if (Loggers.COMMON.isEnabledFor(5))
                Loggers.COMMON.debug("Cleaning mapped buffer failed " + e);
        } catch (Error e) {
            Loggers.COMMON.warning("Cleaning mapped buffer failed " + e);
        }
        // TRUE only if this call ran the cleanup, or tried it; FALSE after any failure.
        return manuallyCleaned;
    }
}
