package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.DifferenceLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StateRunnable;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for managing byte buffer allocations.  This class helps enforce
 * global limits on the allocation of buffers as well as exposing statistics on the
 * usage of buffers in one collected location.
 */
public class ByteBufferManager {
    /*
     * Implementation notes: when deallocation tracking is enabled, this class
     * registers a PhantomReference (see #trackBuffer()) for each tracked
     * buffer; garbage collection notification is used to decrement the
     * counters.
     * 
     * To help minimize heap pollution, ByteBufferManager uses shared
     * read and write direct byte buffers, allocated up front, to stage I/O
     * of heap byte buffers.
     */

    /** Whether initialization has occurred. */
    private static boolean initialized = false;

    /**
     * Used to track when bytes are actually collected. No need to synchronize
     * due to concurrency as the Queue implementation synchronizes
     */
    private static ReferenceQueue<ByteBuffer> gcQueue;
    
    /** Data for a queued reference.  Used to track allocations. */
    private static Map<PhantomReference<ByteBuffer>, BufferInfo> referenceToSizeMap;

    /**
     * Temporary buffer used to read heap byte buffers through a shared
     * direct byte buffer, so the same direct byte buffer is reused instead of
     * having a new one allocated and collected every time through the NIO read
     * interfaces. Its size is {@link ByteBufferConfig#temporaryReadBufferSize};
     * it is {@code null} if the allocation failed.
     */
    private static ByteBuffer temporaryReadBuffer;

    /**
     * Temporary buffer used to write heap byte buffers through a shared
     * direct byte buffer, so the same direct byte buffer is reused instead of
     * having a new one allocated and collected every time through the NIO write
     * interfaces. Its size is {@link ByteBufferConfig#temporaryWriteBufferSize};
     * it is {@code null} if the allocation failed.
     */
    private static ByteBuffer temporaryWriteBuffer;

    /** Definition for a memory mapped (-> direct) ByteBuffer. */
    public final static int MAPPED = -1;
    /**
     * Definition for a ByteBuffer who's type should be determined based on the
     * {@link ByteBufferConfig#allocateDirect} parameter.
     */
    public final static int DEFAULT = 0;
    /** Definition for a Heap (-> non-direct) ByteBuffer. */
    public final static int HEAP = 1;
    /** Definition for a Direct ByteBuffer. */
    public final static int DIRECT = 2;

    /** Counter of the amount of heap (non-direct), allocated byte bufferData. */
    private final static LongCounterMetric heapSpaceAllocated = 
        new LongCounterMetric("allocated", "heap buffer space", "Amount of heap buffer space currently allocated");
    
    /** Counter of amount of direct (native), allocated byte bufferData. */
    private final static LongCounterMetric directSpaceAllocated =
        new LongCounterMetric("allocated", "direct buffer space", "Amount of direct buffer space currently allocated");

    /** Counter of memory-mapped buffer space allocated. */
    private final static LongCounterMetric mappedSpaceAllocated =
        new LongCounterMetric("allocated", "mapped buffer space", "Amount of buffer space mapped from disk");

    /** Counter of number of total buffer maps. */
    private final static LongCounterMetric bufferMapCount =
        new LongCounterMetric("count", "buffer map", "Number of times we map a buffer from disk");

    /** Counter of total buffer unmaps. */
    private final static LongCounterMetric bufferUnmapCount =
        new LongCounterMetric("count", "buffer unmap", "Number of times we manually unmap a buffer");

    /**
     * Private for static access only.
     */
    private ByteBufferManager() {
    }

    /** Ensures internal data structures are only initialized once. */
    private static void ensureInitialized() {
        // The check and the assignment are not atomic by themselves. They rely on callers holding
        // the class lock, as allocateBuffer does through its synchronized modifier.
        if (!initialized) {
            // The flag is set before the config check. If that check throws, later calls will skip
            // initialization entirely instead of throwing again.
            initialized = true;
            if (!ByteBufferConfig.initialized) {
                throw new IllegalStateException("ByteBufferConfig.initialize() must be called before being used");
            }

            // Tracking can only be chosen at first initialization. gcQueue stays null otherwise,
            // which is what trackBuffer tests before registering references.
            if (ByteBufferConfig.trackDeallocations) {
                gcQueue = new ReferenceQueue<ByteBuffer>();
                referenceToSizeMap = new HashMap<PhantomReference<ByteBuffer>, BufferInfo>();
                new QueueWatcher().start("ByteBufferGCWatcher");
            }

            // initialize temp buffers to optimize heap-based buffer reading
            // and writing through direct buffer read/write NIO interfaces

            try {
                // Each temporary buffer may fail independently. A null buffer makes the matching
                // read or write methods fall back to plain channel I/O, as if direct I/O were
                // forced.
                temporaryReadBuffer = ByteBuffer.allocateDirect(ByteBufferConfig.temporaryReadBufferSize);
            } catch (OutOfMemoryError oome) {
                temporaryReadBuffer = null;
                ByteBufferConfig.logger.warning("failed to allocate temporary read buffer");
            }
            try {
                temporaryWriteBuffer = ByteBuffer.allocateDirect(ByteBufferConfig.temporaryWriteBufferSize);
            } catch (OutOfMemoryError oome) {
                temporaryWriteBuffer = null;
                ByteBufferConfig.logger.warning("failed to allocate temporary write buffer");
            }

            // Metrics are registered once per process, because this block sits inside the
            // initialized guard.
            if (null != ByteBufferConfig.monitor) {
                // add metrics to monitor
                IMetricProvider provider = new IMetricProvider() {
                    public String getMetricProviderName() {
                        return "ByteBufferManager";
                    }
                };
                ByteBufferConfig.monitor.addMetric(provider, directSpaceAllocated);
                ByteBufferConfig.monitor.addMetric(provider, heapSpaceAllocated);
                ByteBufferConfig.monitor.addMetric(provider, mappedSpaceAllocated);
                ByteBufferConfig.monitor.addMetric(provider, bufferMapCount);
                ByteBufferConfig.monitor.addMetric(provider, bufferUnmapCount);
                ByteBufferConfig.monitor.addMetric(provider,
                        new DifferenceLongCounterMetric(
                                "count", "currently mapped buffer", "How many buffers are currently mapped into memory",
                                bufferMapCount, bufferUnmapCount));
            }
        }
    }

    /**
     * Reads data from the given readable byte channel into the given byte
     * buffer, using the shared intermediate read buffer if the given byte
     * buffer is a heap-based byte buffer, unless direct I/O is forced.
     * <p>
     * Reading from a channel into a heap-based byte buffer otherwise makes
     * Java allocate a temporary direct byte buffer, read into it and copy the
     * data to the heap-based byte buffer. Using the shared direct byte buffer
     * as an intermediary avoids that implicit allocation and collection.
     * <p>
     * At most as many bytes as fit into the shared read buffer are read per
     * call.
     * 
     * @param channel
     *            the channel to read from
     * @param dst
     *            the byte buffer to read into
     * @param forceDirectRead
     *            {@code true} if the read should <i>always</i> go directly into
     *            the given buffer, without the intermediate read buffer
     * 
     * @return number of bytes read or -1 if the channel has reached
     *         end-of-stream
     * 
     * @throws IOException
     *            if reading from the channel fails
     * 
     * @see ByteBufferConfig#forceDirectCopy
     * @see #readData(ReadableByteChannel, ByteBuffer)
     * @see #writeData(WritableByteChannel, ByteBuffer, boolean)
     */
    public static int readData(ReadableByteChannel channel, ByteBuffer dst, boolean forceDirectRead) throws IOException {
        if (dst.isDirect() || forceDirectRead) {
            return channel.read(dst);
        }

        // Before the first allocateBuffer call, the temporary buffer is also still null, so reads
        // go straight to the channel.
        if (null == temporaryReadBuffer) {
            return channel.read(dst);
        }

        int ret;
        // The shared buffer is locked for the whole read-and-copy. Without the lock, two heap
        // reads could interleave and swap data between their destinations.
        synchronized (temporaryReadBuffer) {
            temporaryReadBuffer.clear();
            // The limit caps the read so the copy into dst can never overflow it. For example,
            // with 100 bytes left in dst and a capacity of 8192, at most 100 bytes are read.
            temporaryReadBuffer.limit(Math.min(dst.remaining(), temporaryReadBuffer.capacity()));
            ret = channel.read(temporaryReadBuffer);
            // The flip happens even when the read returned -1 or 0. In that case the buffer is
            // empty and the put copies nothing.
            temporaryReadBuffer.flip();
            // The put advances dst's position by the bytes read, just as a direct channel.read
            // into dst would.
            dst.put(temporaryReadBuffer);
        }
        return ret;
    }

    /**
     * Reads data from the given readable byte channel into the given byte
     * buffer, using the shared intermediate read buffer if the given byte
     * buffer is a heap-based byte buffer.
     * 
     * @param channel
     *            the channel to read from
     * @param buffer
     *            the byte buffer to read into
     * 
     * @return number of bytes read or -1 if the channel has reached
     *         end-of-stream
     * 
     * @throws IOException
     *            if reading from the channel fails
     * 
     * @see #writeData(WritableByteChannel, ByteBuffer)
     * @see #readData(ReadableByteChannel, ByteBuffer, boolean)
     */
    public static int readData(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        return readData(channel, buffer, false);
    }

    /**
     * A read method for {@link FileChannel} that reads data from the given
     * absolute position within the channel, using the shared intermediate
     * read buffer if the given byte buffer is a heap-based byte buffer.
     * <p>
     * At most as many bytes as fit into the shared read buffer are read per
     * call.
     * 
     * @param channel
     *            the channel to read from
     * @param dst
     *            the byte buffer to read into
     * @param position
     *            the absolute position within the channel at which to read the
     *            data
     * 
     * @return number of bytes read or -1 if the channel has reached
     *         end-of-stream
     * 
     * @throws IOException
     *            if reading from the channel fails
     * 
     * @see #writeData(FileChannel, ByteBuffer, long)
     * @see #readFully(FileChannel, ByteBuffer, long)
     */
    public static int readData(FileChannel channel, ByteBuffer dst, long position) throws IOException {
        if (dst.isDirect()) {
            return channel.read(dst, position);
        }

        if (null == temporaryReadBuffer) {
            return channel.read(dst, position);
        }

        int ret;
        synchronized (temporaryReadBuffer) {
            temporaryReadBuffer.clear();
            // This follows the same capping rule as the stream read: one call never reads more
            // than the temporary buffer's capacity.
            temporaryReadBuffer.limit(Math.min(dst.remaining(), temporaryReadBuffer.capacity()));
            // A positional read leaves the channel's own position unchanged.
            ret = channel.read(temporaryReadBuffer, position);
            temporaryReadBuffer.flip();
            dst.put(temporaryReadBuffer);
        }
        return ret;
    }

    /**
     * A write method for {@link FileChannel} that writes all remaining data at
     * the given absolute position within the channel, using the shared
     * intermediate write buffer if the given byte buffer is a heap-based byte
     * buffer.
     * <p>
     * Writing a heap-based byte buffer to a channel otherwise makes Java
     * allocate a temporary direct byte buffer and copy the data into it.
     * Using the shared direct byte buffer as an intermediary avoids that
     * implicit allocation and collection.
     * 
     * @param channel
     *          the channel to write to
     * @param src
     *          the byte buffer to read from
     * @param position
     *          the absolute position in the file channel to start writing 
     *          from
     * 
     * @return number of bytes written
     * 
     * @throws IOException
     *          if writing to the channel fails
     * 
     * @see #writeData(WritableByteChannel, ByteBuffer, boolean)
     * @see #readData(FileChannel, ByteBuffer, long)
     */
    public static int writeData(FileChannel channel, ByteBuffer src, long position) throws IOException {
        if (src.isDirect()) {
            return directWriteDataFully(channel, src, position);
        }

        if (null == temporaryWriteBuffer) {
            return directWriteDataFully(channel, src, position);
        }

        int ret = 0;

        // The lock is held across all rounds, so chunks from concurrent writers never share the
        // temporary buffer.
        synchronized (temporaryWriteBuffer) {
            // write data, potentially in multiple rounds
            while (src.remaining() > 0) {
                // The caller's limit is saved so it can be restored after the temporary narrowing
                // below. The caller sees only the position advance.
                int limit = src.limit();
                temporaryWriteBuffer.clear();

                // set limit of temp write buffer based on the remaining source data
                temporaryWriteBuffer.limit(Math.min(src.remaining(), temporaryWriteBuffer.capacity()));

                // temporarily set limit of main buffer in the case that it
                // has more bytes than this temp write buffer
                if (src.remaining() > temporaryWriteBuffer.remaining()) {
                    // Narrowing src's limit makes put copy exactly one chunk. Otherwise put would
                    // throw BufferOverflowException when src holds more than the temporary buffer
                    // can take. For example, with 20000 bytes remaining and a capacity of 8192,
                    // three rounds copy 8192, 8192 and 3616 bytes.
                    src.limit(src.position() + temporaryWriteBuffer.remaining());
                }

                // copy data to temp output buffer
                temporaryWriteBuffer.put(src);
                temporaryWriteBuffer.flip();

                // reset limit on main buffer to original limit
                src.limit(limit);

                // write data from temporaryWriteBuffer to channel
                while (temporaryWriteBuffer.remaining() > 0) {
                    // Each write lands at position plus the bytes already written, so consecutive
                    // chunks stay contiguous in the file.
                    int written = channel.write(temporaryWriteBuffer, position + ret);
                    ret += written;
                }
            }
        }

        return ret;
    }

    /**
     * Writes all remaining data from the given byte buffer to the given
     * writable byte channel, using the shared intermediate write buffer if the
     * given byte buffer is a heap-based byte buffer, unless direct I/O is
     * forced.
     * <p>
     * Writing a heap-based byte buffer to a channel otherwise makes Java
     * allocate a temporary direct byte buffer and copy the data into it.
     * Using the shared direct byte buffer as an intermediary avoids that
     * implicit allocation and collection.
     * 
     * @param channel
     *            the channel to write to
     * @param src
     *            the byte buffer to read from
     * @param forceDirectWrite
     *            {@code true} if the write should <i>always</i> go directly
     *            from the given buffer, without the intermediate write buffer
     * 
     * @return number of bytes written
     * 
     * @throws IOException
     *            if writing to the channel fails
     * 
     * @see ByteBufferConfig#forceDirectCopy
     * @see #readData(ReadableByteChannel, ByteBuffer, boolean)
     * @see #writeData(WritableByteChannel, ByteBuffer)
     */
    public static int writeData(WritableByteChannel channel, ByteBuffer src, boolean forceDirectWrite) throws IOException {
        // Direct buffers and forced writes skip staging. The channel can then use the direct
        // buffer's memory as is.
        if (!src.isDirect() && !forceDirectWrite) {

            if (null == temporaryWriteBuffer) {
                return directWriteDataFully(channel, src);
            }

            int ret = 0;

            synchronized (temporaryWriteBuffer) {
                // write data, potentially in multiple rounds
                while (src.remaining() > 0) {
                    int limit = src.limit();
                    temporaryWriteBuffer.clear();

                    // set limit of temp write buffer based on the remaining source data
                    temporaryWriteBuffer.limit(Math.min(src.remaining(), temporaryWriteBuffer.capacity()));

                    // temporarily set limit of main buffer in the case that it
                    // has more bytes than this temp write buffer
                    if (src.remaining() > temporaryWriteBuffer.remaining()) {
                        // This narrows the limit for the same reason as the positional write: put
                        // must not overflow the temporary buffer.
                        src.limit(src.position() + temporaryWriteBuffer.remaining());
                    }

                    // copy data to temp output buffer
                    temporaryWriteBuffer.put(src);
                    temporaryWriteBuffer.flip();

                    // reset limit on main buffer to original limit
                    src.limit(limit);

                    // write data from temporaryWriteBuffer to channel
                    while (temporaryWriteBuffer.remaining() > 0) {
                        // Inner loop: a channel may accept fewer bytes than offered, so the chunk
                        // is resubmitted until it is drained.
                        int written = channel.write(temporaryWriteBuffer);
                        ret += written;
                    }
                }
            }

            return ret;
        } else {
            return directWriteDataFully(channel, src);
        }
    }

    /**
     * Writes all remaining data from the given byte buffer to the given
     * writable byte channel, using the shared intermediate write buffer if the
     * given byte buffer is a heap-based byte buffer.
     * 
     * @param channel
     *            the channel to write to
     * @param src
     *            the byte buffer to read from
     * 
     * @return number of bytes written
     * 
     * @throws IOException
     *            if writing to the channel fails
     * 
     * @see #readData(ReadableByteChannel, ByteBuffer)
     * @see #writeData(WritableByteChannel, ByteBuffer, boolean)
     */
    public static int writeData(WritableByteChannel channel, ByteBuffer src) throws IOException {
        return writeData(channel, src, false);
    }

    /**
     * Writes the contents of the given byte buffer to the given writable byte
     * channel, blocking until all data is written to the channel.
     * 
     * @param channel
     *          the channel to write to
     * @param src
     *          the byte buffer to write to the channel
     * 
     * @return number of bytes written
     * 
     * @throws IOException
     *          if writing to the channel fails
     */
    private static int directWriteDataFully(WritableByteChannel channel, ByteBuffer src) throws IOException {
        int ret = 0;
        // write data, potentially in multiple rounds
        while (src.remaining() > 0) {
            // A non-blocking channel can return 0 repeatedly. This loop then spins until the
            // channel accepts data.
            int written = channel.write(src);
            ret += written;
        }
        return ret;
    }

    /**
     * Writes the contents of the given byte buffer to the given file channel
     * at the given absolute position within the channel, blocking until all 
     * data is written to the channel.
     * 
     * @param channel
     *          the channel to write to
     * @param src
     *          the byte buffer to write to the channel
     * @param position
     *          the absolute position in the file channel to start writing from
     * 
     * @return number of bytes written
     * 
     * @throws IOException
     *          if writing to the channel fails
     */
    private static int directWriteDataFully(FileChannel channel, ByteBuffer src, long position) throws IOException {
        int ret = 0;
        // write data, potentially in multiple rounds
        while (src.remaining() > 0) {
            // The offset advances by the running total, so a partial write resumes where it
            // stopped.
            int written = channel.write(src, position + ret);
            ret += written;
        }
        return ret;
    }
    
    /**
     * Allocates and tracks a byte buffer of the given size.
     * <p>
     * Direct allocation is only attempted for buffers larger than
     * {@link ByteBufferConfig#minDirectBufferSize}; if it fails, a heap buffer
     * is allocated instead.
     * <p>
     * All heap buffers which are allocated are tracked just as direct buffers.
     * 
     * @param bufferSize
     *            the size of the buffer to allocate
     * @param type
     *            the type of buffer to allocate, direct, heap or default. The default
     *            implies the decision is determined by the
     *            {@link ByteBufferConfig#allocateDirect} setting
     * 
     * @return the allocated and tracked byte buffer
     * 
     * @throws IllegalArgumentException
     *          if the given byte buffer size > {@link ByteBufferConfig#maxBufferSize} or
     *          the type of buffer was something not understood (only {@link #HEAP},
     *          {@link #DIRECT} and {@link #DEFAULT} are expected)
     * 
     * @see #directSpaceAllocated
     * @see #heapSpaceAllocated
     */
    public synchronized static ByteBuffer allocateBuffer(int bufferSize, int type) {
        // Initialization runs lazily on the first allocation. The read and write helpers never
        // trigger it themselves.
        ensureInitialized();

        // Only DEFAULT, HEAP and DIRECT pass this check. MAPPED (-1) is rejected because mapped
        // buffers come from map.
        if (0 > type || 2 < type) {
            throw new IllegalArgumentException("illegal type: " + type);
        }

        // first make sure this isn't going to exceed the maximum byte buffer size
        if (bufferSize > ByteBufferConfig.maxBufferSize) {
            // A zero or negative size is not rejected here. It passes through to ByteBuffer
            // allocation, which decides whether it is legal.
            String message =
                "requested size is greater than max allowed: " + bufferSize + " > " + ByteBufferConfig.maxBufferSize;
            Loggers.COMMON.warning("buffer allocation failed: " + message, new Exception());
            throw new IllegalArgumentException(message);
        }

        // warn if the buffer size is above the warning threshold
        if (bufferSize > ByteBufferConfig.warnBufferSize) {
            // The Exception is passed only to capture the caller's stack trace in the log. Nothing
            // is thrown here.
            Loggers.COMMON.warning("byte buffer allocation of size " + bufferSize, new Exception());
        }

        ByteBuffer ret = null;

        // only try to allocate direct if it's above the minimum size
        // and the type is direct or it's default and direct is enabled
        if ((bufferSize > ByteBufferConfig.minDirectBufferSize)
                && ((type == DIRECT) || ((type == DEFAULT) && ByteBufferConfig.allocateDirect))) {
            // try to allocate direct - this might fail with an out of memory error
            // level 5: debug
            if (ByteBufferConfig.logger.isEnabledFor(5)) {
                ByteBufferConfig.logger.debug("attempting direct allocation of " + bufferSize);
            }
            try {
                ret = ByteBuffer.allocateDirect(bufferSize);
                // Tracking happens only after allocation succeeds. If allocateDirect throws, no
                // counter has been changed.
                trackBuffer(ret, DIRECT);
            } catch (OutOfMemoryError oome) {
                // The infrequent logger keeps repeated direct allocation failures from flooding
                // the log.
                InfrequentLogger.getInfrequentLogger(ByteBufferConfig.logger,
                        "direct allocation failed", null, Long.MAX_VALUE).warning(
                "direct allocation of " + bufferSize + " failed, falling back to heap allocation");
            }
        }

        // A null buffer here means direct allocation was not chosen or failed. Either way the heap
        // path runs.
        if (null == ret) {
            if (ByteBufferConfig.logger.isEnabledFor(5)) {
                ByteBufferConfig.logger.debug("attempting heap allocation of " + bufferSize);
            }
            // A heap allocation failure here is not caught. The OutOfMemoryError reaches the
            // caller.
            ret = ByteBuffer.allocate(bufferSize);
            trackBuffer(ret, HEAP);
        }

        return ret;
    }

    /**
     * Maps a byte buffer to a region of a file.
     * <pre>
     * ByteBufferManager.map(channel, MapMode, offset, length);
     * 
     * is equivalent to:
     * 
     * channel.map(mode, offset, length);
     * </pre>
     * <p>
     * In addition, this method tracks how much mapped buffer space is
     * currently reserved and counts the map in {@link #bufferMapCount}.
     * The space is given back when the buffer is unmapped through
     * {@link #cleanMappedBuffer(ByteBuffer)}.
     * <p>
     * The returned {@link MappedByteBuffer} must not be used after it has been
     * unmapped.
     * 
     * @param channel
     *          the file channel to map
     * @param mode
     *          the map mode
     * @param position
     *          the position within the file at which the mapped region starts
     * @param size
     *          the size of the region to map
     * @return the mapped byte buffer
     * @throws IOException
     *          if mapping fails
     */
    public static MappedByteBuffer map(FileChannel channel, FileChannel.MapMode mode, 
            long position, long size) throws IOException {
        MappedByteBuffer ret = channel.map(mode, position, size);
        // channel.map runs outside the lock, so a slow mapping does not block allocations. Only
        // the counter and map updates need the class lock, which is what allocateBuffer holds
        // while calling trackBuffer.
        synchronized (ByteBufferManager.class) {
            trackBuffer(ret, MAPPED);
        }
        return ret;
    }
    
    /**
     * Updates the allocation counters for a byte buffer and registers it for
     * GC tracking if tracking is turned on.
     * 
     * @param buffer the buffer to start tracking
     * @param type the type of the buffer to be tracked
     */
    private static void trackBuffer(ByteBuffer buffer, int type) {
        // The size is taken from capacity, not remaining, so the counters reflect the whole
        // allocation. This matches what QueueWatcher and cleanMappedBuffer later subtract.
        BufferInfo info = new BufferInfo(buffer.capacity(), type);

        switch(type) {
        case MAPPED:
            mappedSpaceAllocated.increment(info.size);
            bufferMapCount.increment();
            break;
        case HEAP:
            heapSpaceAllocated.increment(info.size);
            break;
        case DIRECT:
            directSpaceAllocated.increment(info.size);
            break;
        default:
            break;
        }
        
        // if the reference queue is initialized, track
        if (null != gcQueue) {
            // Registering a phantom reference does not keep the buffer alive. The map holds the
            // reference itself, because a reference that is no longer reachable is never enqueued.
            referenceToSizeMap.put(new PhantomReference<ByteBuffer>(buffer, gcQueue), info);
            if (ByteBufferConfig.logger.isEnabledFor(5)) {
                // The total is computed only for the debug message. It sums all three counters,
                // including mapped space.
                double totalSpace = directSpaceAllocated.longValue() + heapSpaceAllocated.longValue() +
                    mappedSpaceAllocated.longValue();
                ByteBufferConfig.logger.debug("tracking " + info +
                        " ByteBuffer for GC. Total now: " + referenceToSizeMap.size() +
                        " bytes: " + totalSpace + " (" + (totalSpace/(1024.0*1024.0)) + "mB)");
            }
        }
    }

    /**
     * Takes collected buffers off the reference queue and decrements the
     * matching heap or direct allocation counter.
     */
    private static class QueueWatcher extends StateRunnable {
        public QueueWatcher() {
            super(true);
        }

        public boolean implRun() {
            try {
                PhantomReference<ByteBuffer> reference;
                // remove() blocks until a tracked buffer has been collected, so this watcher
                // thread sleeps while nothing is reclaimed. The reference never yields its buffer,
                // so only the map entry tells how many bytes to give back.
                reference = ((PhantomReference<ByteBuffer>) gcQueue.remove());
                if (null != reference) {
                    BufferInfo info;
                    synchronized(ByteBufferManager.class) {
                        // The map is guarded by the class lock, the same lock held by
                        // allocateBuffer and map while they add entries through trackBuffer.
                        // Removing an entry outside that lock would race with the HashMap
                        // insertions.
                        info = referenceToSizeMap.remove(reference);
                    }
                    if (null != info) {
                        switch (info.type) {
                        case HEAP:
                            heapSpaceAllocated.decrement(info.size);
                            break;
                        case DIRECT:
                            directSpaceAllocated.decrement(info.size);
                            break;
                        // Mapped buffers land here on purpose. Their space and unmap count change
                        // only in cleanMappedBuffer, so decrementing them on collection too would
                        // count them twice.
                        default:
                            break;
                        }
                    }
                    // info can be null here when the reference was never registered in the map. It
                    // still prints, as "null", so the collection shows up in the debug log.
                    if (ByteBufferConfig.logger.isEnabledFor(5)) {
                        ByteBufferConfig.logger.debug("ByteBuffer [" + info + "] GC'ed.");
                    }
                }
            } catch (InterruptedException ie) {
                // ignore
            }

            // Returning true asks the surrounding runnable to call implRun again, so the watcher
            // loops for the life of the process. An interrupt only ends one wait, not the loop.
            return true;
        }
    }

    /**
     * Information class for important details about a ByteBuffer copied
     * during buffer allocation into referenceToSizeMap.
     */
    private static class BufferInfo {
        /** Size of the buffer. */
        final int size;
        /** Type of the buffer. */
        final int type;
        /**
         * Creates a new instance of BufferInfo.
         * 
         * @param size the size of the buffer
         * @param type the type of the buffer
         */
        public BufferInfo(int size, int type) {
            this.size = size;
            this.type = type;
        }
        /** {@inheritDoc} */
        public String toString() {
            switch(type) {
            case MAPPED: return "mapped" + " size: " + size;
            case HEAP: return "heap" + " size: " + size;
            case DIRECT: return "direct" + " size: " + size;
            default: return "???" + " size: " + size;
            }
        }
    }

    /**
     * Unmaps a MappedByteBuffer which was mapped by our map(..) utility
     * method.
     * 
     * @param buf
     *          the buffer to unmap; anything but a {@link MappedByteBuffer} is ignored
     * @throws Exception
     *          declared for callers; unmapping failures are logged
     * @see #map(FileChannel, FileChannel.MapMode, long, long)
     */
    public static void cleanMappedBuffer(final ByteBuffer buf) throws Exception {
        // Non-mapped buffers are silently ignored, so callers can pass any buffer.
        if (!(buf instanceof MappedByteBuffer)) {
            return;
        }

        final MappedByteBuffer buffer = (MappedByteBuffer) buf;

        final MappedByteBuffer bufferToUnMap = buffer;

        // Do the unmapping in its own thread
        new Thread() {
            public void run() {
                try {
                    UnmappingPrivilegedAction action = new UnmappingPrivilegedAction(bufferToUnMap);
                    Boolean unmapped = (Boolean) AccessController.doPrivileged(action);
                    // The counters change only when the action reports success. A failed or null
                    // result leaves the mapped space counted.
                    if (null != unmapped && unmapped) {
                        // The class lock keeps this decrement consistent with the increments made
                        // in trackBuffer.
                        synchronized (ByteBufferManager.class) {
                            bufferUnmapCount.increment();
                            mappedSpaceAllocated.decrement(buffer.capacity());
                        }
                    }
                } catch (RuntimeException e) {
                    // If this fails, it isn't really a critical error, but log it.
                    Loggers.COMMON.warning("Exception thrown during unmap " + e, e);
                }
            }
        }.start();
    }

    /**
     * Copies the data from the given input stream into the given output
     * stream.
     * 
     * @param input
     *          the input stream to copy from
     * @param output
     *          the output stream to write to
     *          
     * @return the number of bytes copied
     * 
     * @throws IOException
     *          if reading or writing fails
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        // Each call allocates and tracks a new 8192-byte buffer. Its space is counted until the
        // buffer is collected.
        final ByteBuffer buffer = ByteBufferManager.allocateBuffer(8192, ByteBufferManager.DEFAULT);
        final ReadableByteChannel ic = Channels.newChannel(input);
        final WritableByteChannel oc = Channels.newChannel(output);

        int written = 0;
        int read = 0;
        // loop until we get -1 (end of the stream)
        while (-1 != read) {
            // clear the buffer
            buffer.clear();

            // load up buffer
            while ((buffer.remaining() > 0) && (-1 != read)) {
                read = ByteBufferManager.readData(ic, buffer, ByteBufferConfig.forceDirectCopy);
            }

            // flip and then write out
            buffer.flip();
            while (buffer.remaining() > 0) {
                written += ByteBufferManager.writeData(oc, buffer, ByteBufferConfig.forceDirectCopy);
            }
        }
        // The output is flushed, but neither stream is closed. Ownership stays with the caller.
        output.flush();
        
        return written;
    }

    /**
     * Utility method that reads bytes into the given byte buffer starting at
     * the given absolute position in the given file channel, until the buffer
     * is full or the end of the file is reached.
     * 
     * @param channel
     *            the channel to read the data from
     * @param buffer
     *            the buffer to read the data into
     * @param fileOffset
     *            the absolute offset within the file channel to start reading
     *            from
     * 
     * @throws EOFException
     *             if a read reports end-of-stream
     * @throws IOException
     *             if reading from the channel fails
     */
    public static void readFully(final FileChannel channel, ByteBuffer buffer,
            long fileOffset) throws IOException {

        int readTotal = 0;
        // Reading stops quietly at the file size. A buffer reaching past the end is left partly
        // filled, with no exception.
        while (buffer.remaining() > 0 && channel.size() > fileOffset + readTotal) {
            int read = ByteBufferManager.readData(channel, buffer, fileOffset + readTotal);
            readTotal += read;
            if (-1 == read) {
                throw new EOFException();
            } else if (0 == read) {
                // A zero-byte read is only logged. The loop retries at the same offset.
                Loggers.COMMON.warning("read unexpected 0 from FileChannel.read(..., position)");
            }
        }
    }

    /**
     * Utility method that reads as many bytes as necessary for the given byte
     * buffer to be fully populated starting at the given current position in
     * the given file channel.
     * 
     * @param channel
     *            the channel to read the data from
     * @param buffer
     *            the buffer to read the data into
     * 
     * @throws EOFException
     *             if there are not enough bytes available to fully populate the
     *             given buffer
     * @throws IOException
     *             if reading from the channel fails
     */
    public static void readFully(final FileChannel channel, ByteBuffer buffer)
            throws IOException {
        // This version uses the channel's current position, so the position advances with each
        // read. Only a -1 ends it early, with EOFException.
        while (buffer.remaining() > 0) {
            int read = ByteBufferManager.readData(channel, buffer);
            if (-1 == read) {
                throw new EOFException();
            }
        }
    }
}
