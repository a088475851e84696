package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.ResizableOutputBuffer;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.AbstractMonitorMetric;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Abstract class for file storage mediums.
 * Provides metrics for shared functionality.
 */
public abstract class StorageMedium {
    private final long createTime;
    private final SortedSet<Block> freeBlocks;
    /**
     * Number of users; a temporary medium is closed and deleted when the count drops to zero or
     * below.
     */
    protected long refCount = 0;
    private boolean temporary;
    protected final StorageMediumMetrics metrics;
    protected IBlockManager blockManager;

    public StorageMedium(boolean temporary) {
        this(temporary, IBlockManager.DEFAULT);
    }

    public StorageMedium(boolean temporary, IBlockManager blockManager, StorageMediumMetrics metrics) {
        this.temporary = temporary;
        createTime = System.currentTimeMillis();
        if (null == blockManager) {
            this.blockManager = IBlockManager.DEFAULT;
        } else {
            this.blockManager = blockManager;
        }
        // Sorted by Block's natural order, which sets the order getBlockToReuse scans candidates
        // in.
        freeBlocks = new TreeSet<Block>();
        if (null == metrics) {
            // The default size metric reads getSize live and reports 0 if it fails.
            this.metrics = new StorageMediumMetrics(freeBlocks, // size metric
                                                    // redirects to wrapped function
                                                    new AbstractMonitorMetric("", "", "") {
                @Override
                public Number getValue() {
                    return longValue();
                }

                @Override
                public long longValue() {
                    try {
                        return StorageMedium.this.getSize();
                    } catch (IOException e) {
                        InfrequentLogger.getInfrequentLogger(Loggers.EXTERNALSTORAGE,
                                "sm-length",
                                null,
                                60000).warning("unable to get length of storage medium " + this + " for metrics", e);
                    }
                    return 0;
                }

                @Override
                public void clear() {
                    throw new UnsupportedOperationException("not yet implemented");
                }
            });
        } else {
            this.metrics = metrics;
        }
    }

    /**
     *
     * @param temporary determines whether this medium can be reused.
     */
    public StorageMedium(boolean temporary, IBlockManager blockManager) {
        this(temporary, blockManager, null);
    }

    /**
     * @return true if the medium has been closed already; false otherwise
     */
    public abstract boolean isClosed();
    
    /**
     * Called when the user of this medium has completed writing data to it
     * This methods exists for optimization reasons to allow conversion to read only 
     * media.
     * @throws IOException 
     */
    public abstract void outputDone() throws IOException;

    /**
     * Close this storage medium.
     * @throws IOException on weird file system error; hopefully never
     * @return true if file was deleted, false otherwise.
     */
    public abstract boolean close() throws IOException;
    
    /**
     * 
     * @return get the absolute length of this medium
     * @throws IOException 
     */
    public abstract long getSize() throws IOException;
    
    /**
     * Writes the block to this external storage medium.  
     * @param block
     * @param buffer
     * @throws IOException
     */
    public abstract int writeBlock(Block block, ResizableOutputBuffer buffer) throws IOException;

    public abstract int appendBlock(Block block, ResizableOutputBuffer buffer) throws IOException;

    /**
     * Buffers a portion of the file in the chunked buffer
     * @param index
     * @param in
     * @throws IOException
     */
    public abstract void bufferData(long index, InputBuffer in) throws IOException;

    /**
     * Must be paired with removeReference, which may close a temporary medium.
     */
    public synchronized void addReference() {
        refCount++;
    }

    /**
     * Releases a block and decrements reference count.
     * Deletes this medium if needed.
     * @param block block to free or release for future use
     */
    public synchronized void removeReference(Block block) {
        refCount--;
        releaseBlock(block);
        // Closing uses the subclass close, which for files also deletes the file. A failed delete
        // is logged once, because the interval is Long.MAX_VALUE.
        if (0 >= refCount && temporary) {
            try {
                // try to delete file on disk
                if (!close()) {
                    InfrequentLogger.getInfrequentLogger(Loggers.EXTERNALSTORAGE,
                            "failed to delete external storage data file", null, Long.MAX_VALUE)
                            .warning("failed to delete external storage data file");
                }
            } catch (IOException ioe) {
                Loggers.EXTERNALSTORAGE.warning("error closing external storage data file", ioe);
            }
        }
    }

    /**
     * Only blocks of non-temporary mediums are recycled.
     * @param block block to mark as free, or recycle, for writing to
     */
    private synchronized void releaseBlock(Block block) {
        // Zero-length blocks are never kept, because they could not hold anything.
        if (!temporary && block.getBlockLength() > 0) {
            freeBlocks.add(block);
        }
    }

    /**
     * Protected so only blocks from the same medium are recycled and reused.
     * @param size minimum length of block to use
     * @return a used block that will be overwritten, or null if none fits. This method is meant to be paired with
     *  {@link #releaseBlock}.
     */
    protected synchronized Block getBlockToReuse(int size) {
        // Takes the first sorted block that is large enough and that the manager approves, and
        // removes it so it cannot be handed out twice.
        Block toReuse = null;
        if (freeBlocks.size() > 0) {
            for (Iterator<Block> blocks = freeBlocks.iterator(); blocks.hasNext();) {
                Block candidate = blocks.next();
                if (candidate.getBlockLength() >= size && blockManager.shouldReuse(candidate, size)) {
                    toReuse = candidate;
                    blocks.remove();
                    break;
                }
            }
        }
        return toReuse;
    }

    public long getAge() {
        return System.currentTimeMillis() - createTime;
    }

    public StorageMediumMetrics getMetrics() {
        return metrics;
    }
}
