/*
 * Keeps a block's object in memory until it is written out, then optionally keeps a soft or weak
 * reference so a later read can skip the storage medium. The state moves from S_ENQUEUED to
 * S_STORED through store and markAsStored. The object is written only while the block is still
 * enqueued, and the strong reference is dropped afterwards. getObject on a stored block tries the
 * cached reference first, then reads from the medium. Either way it then detaches the block from
 * the medium. getReferenceCachingMethod turns a property into the reference kind passed to the
 * constructor.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Defines an external node that can be assigned a weak reference to it's object so that it can quickly
 * remain in memory during periods where it is immediately retrieved.
 */
public abstract class CachingBlock extends Block {
    /**
     * Values for the constructor's referenceCachingMethod argument; any other number falls into
     * the default case and gets a soft reference.
     */
    public static final int NO_REFERENCE_CACHE = 0;
    public static final int WEAK_REFERENCE_CACHE = 1;
    public static final int SOFT_REFERENCE_CACHE = 2;

    // sync required to access state
    public static final byte S_ENQUEUED = 0;
    public static final byte S_STORED = 1;
    public static final byte S_LOADED = 2;
    /**
     * Read and changed under this block's monitor by getObject, store and markAsStored.
     */
    public byte state = S_ENQUEUED;
    /*
     * strong reference to the object; cleared when stored, restored when loaded
     */
    protected Object strongRef;
    /**
     * null means that reference reclamation is not used
     * <p/>
     * Used for reference based caching.
     */
    protected Reference cacheRef;

    /**
     * The queue is registered only with the weak or soft reference, so it is ignored for
     * NO_REFERENCE_CACHE.
     */
    public CachingBlock(Object obj,
                        ReferenceQueue queue,
                        int referenceCachingMethod) {
        this.strongRef = obj;
        switch (referenceCachingMethod) {
            case NO_REFERENCE_CACHE:
                cacheRef = null;
                break;
            case WEAK_REFERENCE_CACHE:
                cacheRef = new WeakReference(obj, queue);
                break;
            // default sits above the SOFT case with no break, so unknown values fall through to a
            // SoftReference.
            default:
            case SOFT_REFERENCE_CACHE:
                cacheRef = new SoftReference(obj, queue);
                break;
        }
    }

    public synchronized Object getObject(InputBuffer in, NodeDataFactory factory) throws IOException {
        if (S_STORED == this.state) {
            // A stored block has a null strongRef, so the cache is tried first; with
            // NO_REFERENCE_CACHE cacheRef is null and this is skipped.
            if (null == strongRef && null != cacheRef) {
                strongRef = cacheRef.get();
            }
            if (null == strongRef) {
                if (null == storageMedium) {
                    throw new IOException("failed to retrieve block data, it was never stored");
                }
                // Cache empty or already collected: read the block back from the medium through
                // Block.getObject.
                strongRef = super.getObject(in, factory);
            }
        }
        // Once the object is back in memory the stored copy is released, and the index of -1 marks
        // it gone. Later calls find no medium and simply return the strong reference.
        if (S_STORED == state && null != storageMedium) {
            storageMedium.removeReference(this);
            storageMedium = null;
            storageIndex = -1;
        }
        return strongRef;
    }

    /**
     * @throws IOException if storing the object fails
     */
    public void store(StorageMedium medium, IWritable.DataOut dataOut) throws IOException {
        // make a single pass through this stuff, try and keep this block as light as possible
        boolean storeNode = false;
        // Only the claim happens under the monitor; serialization below runs after it is released.
        synchronized (this) {
            if (S_ENQUEUED == this.state) {
                storeNode = true;
                this.storageMedium = medium;
            }
        }

        if (storeNode) {
            try {
                // storeObject sets blockLength from the medium's write, and that length is then
                // counted in the medium's metrics.
                storeObject(strongRef, dataOut);
                medium.getMetrics().incrementBytesStored(blockLength);
                markAsStored(medium);
            } catch (IOException ioe) {
                // A failed write still moves the block to S_STORED, with strongRef cleared and no
                // medium. A later getObject then has only cacheRef to fall back on, and throws
                // "never stored" if that is empty.
                markAsStored(null); // since this is not stored, don't assign a medium
                throw ioe;
            }
        }
    }

    /**
     * In S_STORED nothing changes; in S_LOADED any medium reference is released the same way
     * getObject does.
     */
    protected synchronized void markAsStored(StorageMedium medium) {
        if (S_ENQUEUED == this.state) {
            this.state = S_STORED;
            this.strongRef = null;
            this.storageMedium = medium;
        } else if (S_LOADED == this.state) {
            if (null != storageMedium) {
                storageMedium.removeReference(this);
                storageMedium = null;
                storageIndex = -1;
            }
        }
    }

    /**
     * Example: "Weak" selects WEAK_REFERENCE_CACHE (case-insensitive), while "lru" selects
     * NO_REFERENCE_CACHE and logs a warning.
     */
    public static int getReferenceCachingMethod(PropertiesUtil properties) {
        String cachingMethod = properties.getProperty("externalstorage.reference_cache.type", "soft");
        int referenceCachingMethod;
        if (cachingMethod.equalsIgnoreCase("soft")) {
            referenceCachingMethod = CachingBlock.SOFT_REFERENCE_CACHE;
            Loggers.EXTERNALSTORAGE.info("using soft reference cache for stored nodes");
        } else if (cachingMethod.equalsIgnoreCase("weak")) {
            referenceCachingMethod = CachingBlock.WEAK_REFERENCE_CACHE;
            Loggers.EXTERNALSTORAGE.info("using weak reference cache for stored nodes");
        } else if (cachingMethod.equalsIgnoreCase("none")) {
            referenceCachingMethod = CachingBlock.NO_REFERENCE_CACHE;
            Loggers.EXTERNALSTORAGE.info("not using reference cache for stored nodes");
        } else {
            referenceCachingMethod = CachingBlock.NO_REFERENCE_CACHE;
            Loggers.EXTERNALSTORAGE.warning("unknown reference cache type: " + cachingMethod +
                ", not using reference cache for stored nodes");
        }
        return referenceCachingMethod;
    }

    /**
     * Caching blocks cannot produce on-demand copies; callers must not rely on this method for
     * them.
     */
    public Block createOnDemandBlock() {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps the existing reference kind but drops queue registration; a null cacheRef stays null.
     */
    protected void repopulateCacheRef(Object obj) {
        if (cacheRef instanceof SoftReference) {
            cacheRef = new SoftReference(obj);
        } else if (cacheRef instanceof WeakReference) {
            cacheRef = new WeakReference(obj);
        }
    }
}
