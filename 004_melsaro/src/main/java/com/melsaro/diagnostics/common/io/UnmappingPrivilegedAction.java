package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.security.PrivilegedAction;

import sun.misc.Cleaner;

/**
 * Frees a mapped buffer's memory now instead of waiting for garbage collection, using Cleaner
 * internals by reflection.
 */
class UnmappingPrivilegedAction implements PrivilegedAction {
    private final MappedByteBuffer buffer;
    private static Method getCleanerMethod = null;
    private static Class[] signature = new Class[]{};
    private static Object[] args = new Object[]{};
    private static final Field CLEANER_THUNK;
    private static final Method CLEANER_REMOVE;

    static {
        Field thunkField = null;
        Method removeMethod = null;
        try {
            thunkField = Cleaner.class.getDeclaredField("thunk");
            thunkField.setAccessible(true);
            removeMethod = Cleaner.class.getDeclaredMethod("remove", Cleaner.class);
            removeMethod.setAccessible(true);
        } catch (Throwable t) { // just log the error, the thunk is only an optimization
            Loggers.ARCHIVE.severe(t, t);
        }
        CLEANER_THUNK = thunkField;
        CLEANER_REMOVE = removeMethod;
    }

    UnmappingPrivilegedAction(MappedByteBuffer buffer) {
        this.buffer = buffer;
    }

    public Object run() {
        Boolean manuallyCleaned = Boolean.FALSE;
        try {
            // The cached method is looked up on the first buffer's class and then used for all
            // later buffers.
            if (getCleanerMethod == null) {
                getCleanerMethod = buffer.getClass().getMethod("cleaner", signature);
                getCleanerMethod.setAccessible(true);
            }
            Cleaner cleaner = (Cleaner) getCleanerMethod.invoke(buffer, args);
            if ((CLEANER_THUNK != null) && (CLEANER_REMOVE != null)) {
                Runnable thunkRunnable = (Runnable) CLEANER_THUNK.get(cleaner);
                // remove returns true only for the first caller, so the thunk runs at most once
                // per cleaner.
                if ((Boolean) CLEANER_REMOVE.invoke(null, cleaner)) {
                    manuallyCleaned = Boolean.TRUE;
                    thunkRunnable.run();
                }
            } else {
                manuallyCleaned = Boolean.TRUE;
                cleaner.clean();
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
