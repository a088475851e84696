/*
 * Loads a native library once, when the class initializes, and keeps any load or probe failure as
 * a message. Each later heap dump request returns that message straight away when it is set.
 * Otherwise the native code produces a dump handle. An inner iterator walks that handle through
 * native calls and turns each named entry into a ClassStatistics for the caller's visitor. The
 * iterator then frees the native iterator and the dump.
 */
package com.melsaro.appcritic.heapDump;

import com.melsaro.appcritic.io.ClassStatistics;
import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PlatformName;

/**
 * Provides access to the JVM's heap dump functionality.
 *
 * @see ClassStatistics
 *
 */
public class HeapDumper
{
    /**
     * The static fields initialize in textual order, and initialize() reads PLATFORM_LIBRARY_NAME
     * and LOG, so those two must stay declared above initializationFailure.
     */
    private static final String LIBRARY_NAME = "heapdump";
    /**
     * Platform-specific file name built from the bare name, used only in log lines and error
     * messages.
     */
    private static final String PLATFORM_LIBRARY_NAME = System.mapLibraryName(LIBRARY_NAME);
    private static final Logger LOG = LoggerManager.getLogger(HeapDumper.class);
    /**
     * A null value means the library loaded and the probe found no error. Any other value is the
     * message that takeHeapDump returns on every call.
     */
    private static final String initializationFailure = initialize();
    
    private static boolean debugMode() {
        return LOG.isEnabledFor(5);
    }
    
    /**
     * Returns null on success, or a message describing why heap dumps cannot be taken. It is
     * called exactly once, from the static initializer.
     */
    private static String initialize() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            LOG.info("Loaded " + PLATFORM_LIBRARY_NAME);
            
            // call this method to see if the heap dump functionality is there
            String failure = _getLastError();
            if (failure != null) {
                LOG.warning(failure);
            }
            
            return failure;
        }
        catch (UnsatisfiedLinkError ule) {
            // This text is HTML markup because it is returned as is to callers that may show it in
            // a page.
            final String failure =
                "<center>Unable to find " + PLATFORM_LIBRARY_NAME + " in java.library.path.</center><br><br>"
                + "For the heap dump functionality to work, you need to:"
                + "<ul>"
                + "<li>Ensure " + PLATFORM_LIBRARY_NAME + " is available in the "
                + PlatformName.LIBRARY_PATH_ENV + " environment variable.</li>"
                + "<li>Add '-Xrun" + LIBRARY_NAME + "' to the command line starting this JVM.</li>"
                + "</ul>"
                + "WARNING: The heapdump feature uses JVMPI, an experimental interface within the JVM.<br>" 
                + "This feature has been known, on occasion, to expose bugs in particular JVM versions<br>"
                + "and internally deadlock the JVM.";
            LOG.warning(ule, ule);
            return failure;
        }
        catch (Throwable t) {
            // ThreadDeath is rethrown so that a thread being stopped still ends, rather than
            // having its stop swallowed as a load failure.
            if (t instanceof ThreadDeath) {
            	throw (ThreadDeath) t;
            }
            
            String failure = "While loading " + PLATFORM_LIBRARY_NAME + ": " + t;
            LOG.severe(failure, t);
            return failure;
        }
    }
    
    /**
     * Takes a heap dump and passes a ClassStatistics object describing each
     * entry of the heap dump to the <code>contentsVisitor</code>, until the
     * visitor asks to stop or all entries have been visited.
     *
     * @param minBytes a hint passed to the native heap dump
     * @param contentsVisitor the visitor called for each entry in the heap dump
     *
     * @return an error message if an error prevented the heap dump from being
     *         taken; otherwise, a success message
     *
     * @see ClassStatistics.Visitor
     */
    public static synchronized String takeHeapDump(
            int minBytes, ClassStatistics.Visitor contentsVisitor)
    {
        // Initialization failures short-circuit every call, so the native dump functions are never
        // reached without a loaded library.
        if (initializationFailure != null) {
            return initializationFailure;
        }
        
        if (contentsVisitor == null) {
            return "contentsVisitor was null";
        }
                
        long start = System.currentTimeMillis();
        
        if (debugMode()) {
            LOG.debug("Requesting heap dump...");
        }
        // A zero handle means the native dump failed. Any non-zero handle owns native memory that
        // MyHeapIterator.close releases.
        final long handle = _dumpHeap(minBytes);
        
        long elapsed = System.currentTimeMillis() - start;
        LOG.info("Heap dump (h=" + handle + ") taken in " + elapsed + "ms");
        if (handle == 0) {
            // unable to dump the heap
            return "JVMPI heap dump failed (rc=0)";
        }

        // loop through all of the instances
        MyHeapIterator hi = new MyHeapIterator(handle);
        // Stops early as soon as the visitor returns false. Entries not yet read are simply left
        // unread before the handle is freed.
        while (hi.hasNext()) {
            ClassStatistics cs = hi.next();
            
            if (!contentsVisitor.visit(cs)) {
                break;
            }
        }
        hi.close();

        // Time spent iterating, measured after the dump finished. For example, start 1000, dump
        // done at 1300 (elapsed 300) and loop done at 1450 gives 1450 - 1000 - 300 = 150 ms.
        long serElapsed = System.currentTimeMillis() - start - elapsed;
        String s = "Heap dump taken in " + elapsed + "ms, serialized in " + serElapsed + "ms";
        LOG.info(s);
        return s;
    }
    
    private static native String _getLastError();
    private static native long _dumpHeap(int minBytes);
    private static native void _freeHeap(long heap);    

    private static native long _getIterator(long heap);
    private static native boolean _hasNext(long iterator);
    private static native void _moveToNext(long iterator);
    private static native String _getName(long iterator);
    private static native long _getObjectCount(long iterator);
    private static native long _getTotalSize(long iterator);    
    private static native void _freeIterator(long iterator);

    public static class TestHeapDump {
        public static void main(String[] args) {
            LoggerManager.installLogFactory(new DefaultLogFactory(3));
            // Takes 400 dumps in a row with minBytes 0 through 399. This checks that repeated
            // dumps and frees keep working.
            for (int i = 0; i < 400; ++i) {
                takeHeapDump(i, new ClassStatistics.Visitor() {
                    int i = 0;
                    public boolean visit(ClassStatistics cs) {
                        // This i is the anonymous visitor's own counter, not the loop variable. It
                        // prints entries 0, 100, 200 and so on of each dump.
                        if (i++ % 100 == 0)
                            System.out.println(cs);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Wraps a dump handle plus one native iterator over it, with a one-entry lookahead buffer in
     * next. Both handles are zeroed when freed, so close can be called more than once.
     */
    private static class MyHeapIterator {
        private long handle;
        private long iterator;
        private ClassStatistics next;

        MyHeapIterator(long handle) {
            this.handle = handle;

            if (debugMode()) {
                LOG.debug("Getting iterator for heap dump (h=" + handle + ")...");
            }
            this.iterator = _getIterator(handle);
            if (debugMode()) {
                LOG.debug("...iterator (i=" + iterator + ") allocated");
            }
        }

        /**
         * Iteration needs both native handles, because close zeroes each one after freeing it.
         */
        private boolean isOpen() {
            return handle != 0 && iterator != 0;
        }

        /**
         * The iterator is freed before the heap dump it walks, so the iterator never outlives the
         * data behind it.
         */
        public void close() {
            if (iterator != 0) {
                if (debugMode()) {
                    LOG.debug("Freeing iterator (i=" + iterator + ")...");
                }
                _freeIterator(iterator);
                if (debugMode()) {
                    LOG.debug("...iterator (i=" + iterator + ") freed");
                }
                iterator = 0;
            }
            if (handle != 0) {
                if (debugMode()) {
                    LOG.debug("Freeing heap dump (h=" + handle + ")...");
                }
                _freeHeap(handle);
                if (debugMode()) {
                    LOG.debug("...heap dump (h=" + handle + ") freed");
                }
                handle = 0;
            }
        }

        /**
         * Runs only if close was never called. It frees the native memory and logs a warning
         * naming this iterator.
         */
        public void finalize() {
            if (isOpen()) {
                close();
                LOG.warning("Caught resource leak - close() wasn't called on " + this);
            }
        }

        public boolean hasNext() {
            ensureNext();
            return next != null;
        }
        
        /**
         * Fills the lookahead buffer if it is empty. It throws IllegalStateException when the
         * buffer is empty and the handles are already closed. If the native side has no more
         * entries, next stays null.
         */
        private void ensureNext() {
            if (next != null) {
                return;
            }

            if (!isOpen()) {
                throw new IllegalStateException();
            }

            while (_hasNext(iterator)) {
                String className = _getName(iterator);
                // Entries with a null name are skipped, never reported to the visitor, and the
                // iterator still advances past them.
                if (className == null) {
                    _moveToNext(iterator);
                    continue;
                }
                
                long objCount = _getObjectCount(iterator);
                long totalSize = _getTotalSize(iterator);

                next = new ClassStatistics(className, objCount, totalSize);
                // The count and size are read before advancing, because the native getters read
                // from the iterator's current position.
                _moveToNext(iterator);
                return;
            }
        }

        /**
         * Returns null when the dump is exhausted, so callers check hasNext first.
         */
        public ClassStatistics next() {
            ensureNext();
            ClassStatistics ret = next;
            next = null;
            return ret;
        }
    }
}
