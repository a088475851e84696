/*
 * Reads DataInput primitives and strings from a ReadableByteChannel through one ring buffer. The
 * channel fills the ring through the writer view and the reader view consumes it, each wrapping to
 * the start. A spare tail of MAX_PRIMITIVE_SIZE - 1 bytes past the ring lets a multi-byte
 * primitive that straddles the wrap be copied together and read with one get. bufferData,
 * dataBuffered and dataRead keep the two views' positions and limits in step. Each reader method
 * first calls ensureAvailable or ensurePrimitiveAvailable, and incoming bytes and channel reads
 * are counted in two metrics.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

public class ByteBufferDataInputStream implements DataInput {

    /**
     * Cached Class objects for the static initializers below; each is still null when its
     * initializer runs, so loadClass is called.
     */
    private static Class resourceManagerKeyClass;
    private static Class byteBufferDataInputStreamClass;

    private static IResourceManager resourceManager =
            ResourceManager.getResourceManager(
                    resourceManagerKeyClass == null
                            ? resourceManagerKeyClass =
                                    loadClass(
                                            "com.melsaro.diagnostics.common.util.resource.ResourceManagerKey")
                            : resourceManagerKeyClass);

    private static String METRIC_DESCRIPTION_BYTES =
            "metric.description.bytebuffer.bytes";
    
    private static String METRIC_DESCRIPTION_READS =
            "metric.description.bytebuffer.reads";

    protected static final Logger LOG =
            LoggerManager.getLogger(
                    byteBufferDataInputStreamClass == null
                            ? byteBufferDataInputStreamClass =
                                    loadClass(
                                            "com.melsaro.diagnostics.common.io.ByteBufferDataInputStream")
                            : byteBufferDataInputStreamClass);

    /**
     * Size of long and double. The spare tail is one byte shorter because at least one byte of a
     * wrapped primitive lies before the wrap.
     */
    public static final int MAX_PRIMITIVE_SIZE = 8;

    public ReadableByteChannel channel;

    /**
     * View over the whole allocation, spare tail included; its position is the next byte to read
     * and its limit the end of readable bytes on the current lap, which can pass the ring's end
     * into the tail after a copy.
     */
    public ByteBuffer readBuffer;

    /**
     * Slice over the ring itself, the first bufferSize - 7 bytes; the channel writes at its
     * position, and after it wraps its limit is set to the reader's position.
     */
    public ByteBuffer writeBuffer;

    /**
     * Slice over the first 7 bytes of the ring, the source for copies into the spare tail.
     */
    private ByteBuffer copyBuffer;

    public LongCounterMetric byteCounter;
    public LongCounterMetric readCounter;

    /**
     * When true, readUTF returns the interned String.
     */
    private boolean internStrings;

    protected void createBuffers(ByteOrder byteOrder, int bufferSize, int bufferType) {
        // Example: bufferSize 15 gives an 8-byte ring, just enough for ensureAvailable(8), plus
        // the 7-byte tail.
        if (bufferSize < ((MAX_PRIMITIVE_SIZE * 2) - 1)) {
            throw new IllegalArgumentException("circular buffer requires minimum buffer size " +
                "of 15 bytes, one byte less than two of the largest primitive type");
        }

        readBuffer = ByteBufferManager.allocateBuffer(bufferSize, bufferType);
        readBuffer.order(byteOrder);
        // readBuffer's position is 0 here, so each slice starts at byte 0 and the limit set first
        // fixes its length; with 65536 bytes the ring is 65529 bytes and the tail spans bytes
        // 65529 to 65535.
        writeBuffer = readBuffer.limit(bufferSize - (MAX_PRIMITIVE_SIZE - 1)).slice();
        copyBuffer = readBuffer.limit(MAX_PRIMITIVE_SIZE - 1).slice();
        // Nothing is readable yet.
        readBuffer.limit(0);

        writeBuffer.limit(writeBuffer.capacity());
    }

    /**
     * Resets the writer to an empty full-length ring and leaves the reader with nothing to read.
     */
    public void clear() {
        writeBuffer.clear();
        readBuffer.clear();
        readBuffer.limit(0);
    }

    /**
     * Only readBuffer's order affects the primitive getters; copyBuffer is only used for byte
     * copies, where order does not matter.
     */
    public void switchByteOrder(ByteOrder byteOrder) {
        writeBuffer.order(byteOrder);
        readBuffer.order(byteOrder);
    }

    /**
     * Counts unread bytes in the ring. Once the reader's limit reaches the ring's end the writer
     * has wrapped, so bytes it wrote at the start are added and bytes duplicated into the tail are
     * subtracted. Example: ring 65529, reader at 65527 with limit 65532 after 3 copied bytes,
     * writer at 10: 5 + 10 - 3 = 12.
     */
    public int available() {
        int ret = readBuffer.remaining();

        if(readBuffer.limit() >= readBuffer.capacity() -
        (MAX_PRIMITIVE_SIZE - 1)) {
            ret += writeBuffer.position();

            ret -= readBuffer.limit() - (readBuffer.capacity() -
            (MAX_PRIMITIVE_SIZE - 1));
        }

        return ret;
    }

    // Copies bytes that wrapped to the buffer start into the spare tail space,
    // so a primitive can be read contiguously
    private final void copyBytesToPrimitiveSpace(int bytesToCopy) {
        // Precondition: the reader's limit sits at the ring's end and the first bytesToCopy ring
        // bytes are already buffered. The mark keeps the caller's read position.
        readBuffer.mark();

        copyBuffer.limit(bytesToCopy);

        readBuffer.position(readBuffer.limit());
        readBuffer.limit(readBuffer.limit() + bytesToCopy);
        // Places the first bytesToCopy ring bytes right after the old limit, and the new limit
        // covers them.
        readBuffer.put(copyBuffer);

        readBuffer.reset();
        // Rewinds copyBuffer so the next copy again starts at byte 0.
        copyBuffer.position(0);
    }

    private final void ensurePrimitiveAvailable(int primitiveSize) throws IOException {
        if(readBuffer.remaining() >= primitiveSize) {
            return;
        }

        ensureAvailable(primitiveSize);

        if(readBuffer.remaining() >= primitiveSize) {
            return;
        }

        // Here the reader is near the ring's end and the rest of the value sits at the start.
        // Example: readLong with 3 bytes before the end copies 5 into the tail; after getLong the
        // reader is 5 past the ring, which wrapToStart later turns into position 5.
        int wrappedBytes = primitiveSize - readBuffer.remaining();

        if(wrappedBytes > 0) {
            copyBytesToPrimitiveSpace(wrappedBytes);
        }
    }

    /**
     * Fills the ring from the channel until byteCount unread bytes exist or the ring is full,
     * without making them contiguous. A count above the ring's capacity fails at once, and a count
     * of 0 returns immediately.
     */
    protected void ensureAvailable(int byteCount) throws IOException {
        if (byteCount > writeBuffer.capacity()) {
            throw new IllegalArgumentException("unable to buffer " + byteCount + " bytes,"
                    + " buffer is only " + writeBuffer.capacity() + " bytes");
        }

        if (readBuffer.remaining() >= byteCount) {
            return;
        }

        // A reader past the ring's end, after reading tail bytes, is moved back to the start
        // first.
        if (readBuffer.position() >= writeBuffer.capacity()) {
            wrapToStart();
        }

        boolean bufferFull = available() == writeBuffer.capacity();

        while (!bufferFull && available() < byteCount) {
            // When the writer has reached its limit, dataRead releases bytes already consumed
            // before the next channel read.
            if (writeBuffer.position() == writeBuffer.limit()) {
                dataRead();
            }

            // At end of stream bufferData throws EOFException, which ends the loop.
            bufferFull = bufferData(null);
        }
    }

    protected final void wrapToStart() {
        readBuffer.position(readBuffer.position() - writeBuffer.capacity());
        readBuffer.limit(writeBuffer.position());
    }

    /**
     * Performs one channel read into the writer view and returns whether the ring is now full.
     * With a streamLogger, the newly read bytes are also written to it and flushed.
     */
    public final boolean bufferData(ByteBufferDataOutputStream streamLogger) throws IOException {
        int read;

        if (streamLogger == null) {
            read = ByteBufferManager.readData(channel, writeBuffer);
        } else {
            int dataStart = writeBuffer.position();
            read = ByteBufferManager.readData(channel, writeBuffer);

            if (read > 0) {
                // Narrows the writer view to just the new bytes for put, then restores its limit
                // and position so later reads continue after them.
                int limit = writeBuffer.limit();

                writeBuffer.limit(writeBuffer.position());
                writeBuffer.position(dataStart);

                streamLogger.put(writeBuffer);
                streamLogger.flush();

                writeBuffer.limit(limit);
                writeBuffer.position(dataStart + read);
            }
        }

        // End of stream (-1) raises EOFException; a read of 0 bytes is still counted as a read.
        if (-1 == read) {
            throw new EOFException();
        }

        readCounter.increment(1);
        byteCounter.increment(read);

        dataBuffered();

        return available() == writeBuffer.capacity();
    }

    /**
     * Publishes new bytes to the reader: on the same lap the reader's limit follows the writer.
     * When the writer reaches the ring's end it wraps to 0 with its limit at the reader's
     * position.
     */
    private final void dataBuffered() {
        if (readBuffer.limit() < writeBuffer.position()) {
            readBuffer.limit(writeBuffer.position());
        }

        if (writeBuffer.position() == writeBuffer.capacity()) {
            writeBuffer.position(0);
            writeBuffer.limit(readBuffer.position());
        }
    }

    /**
     * Releases space the reader has consumed so the writer can continue.
     */
    public final void dataRead() {
        if (readBuffer.position() >= writeBuffer.capacity()) {
            wrapToStart();

            // After the reader wraps it is behind the writer on the same lap, so the writer may
            // fill to the ring's end.
            writeBuffer.limit(writeBuffer.capacity());
        } else if (readBuffer.position() <= writeBuffer.limit()) {
            writeBuffer.limit(writeBuffer.capacity());
        }

        // Raises the writer's limit to at least the reader's position, making consumed bytes
        // writable.
        if (writeBuffer.limit() < readBuffer.position()) {
            writeBuffer.limit(readBuffer.position());
        }
    }

    public void readFully(byte [] b) throws IOException {
        readFully(b, 0, b.length);
    }

    /**
     * A len above the ring capacity fails in ensureAvailable. When the bytes do not all lie before
     * the reader's limit, the part up to the end is read, dataRead wraps the reader to the start,
     * and the rest follows; with exactly len remaining the second get reads 0 bytes.
     */
    public void readFully(byte [] b, int off, int len) throws IOException {
        ensureAvailable(len);

        if (readBuffer.remaining() > len) {
            readBuffer.get(b, off, len);
        } else {
            int partialLen = readBuffer.remaining();
            readBuffer.get(b, off, partialLen);

            dataRead();

            readBuffer.get(b, off + partialLen, len - partialLen);
        }
    }

    /**
     * Always returns n. When the skip crosses the ring's end, the reader is set to the end so
     * dataRead wraps it to 0, then moved n - partialLen bytes in; n 10 with 4 left before the end
     * ends at position 6.
     */
    public int skipBytes(int n) throws IOException {
        ensureAvailable(n);

        if (readBuffer.remaining() >= n) {
            readBuffer.position(readBuffer.position() + n);
        } else {
            int partialLen = readBuffer.remaining();
            readBuffer.position(writeBuffer.capacity());
            dataRead();

            readBuffer.position(n - partialLen);
        }

        return n;
    }

    /**
     * Only the byte value 1 yields true; 0 and every other value yield false.
     */
    public boolean readBoolean() throws IOException {
        ensureAvailable(1);
        return readBuffer.get() == 1;
    }

    public byte readByte() throws IOException {
        ensureAvailable(1);
        return readBuffer.get();
    }

    /**
     * Example: byte 0xFF gives 255 rather than -1.
     */
    public int readUnsignedByte() throws IOException {
        ensureAvailable(1);
        return readBuffer.get() & 0xFF;
    }

    /**
     * Multi-byte values use ensurePrimitiveAvailable because they may straddle the ring's end;
     * single bytes cannot.
     */
    public short readShort() throws IOException {
        ensurePrimitiveAvailable(2);
        return readBuffer.getShort();
    }

    /**
     * Example: 0xFFFF gives 65535 rather than -1.
     */
    public int readUnsignedShort() throws IOException {
        ensurePrimitiveAvailable(2);
        return readBuffer.getShort() & 0xFFFF;
    }

    public char readChar() throws IOException {
        ensurePrimitiveAvailable(2);
        return readBuffer.getChar();
    }

    public int readInt() throws IOException {
        ensurePrimitiveAvailable(4);
        return readBuffer.getInt();
    }

    public long readLong() throws IOException {
        ensurePrimitiveAvailable(8);
        return readBuffer.getLong();
    }

    public float readFloat() throws IOException {
        ensurePrimitiveAvailable(4);
        return readBuffer.getFloat();
    }

    public double readDouble() throws IOException {
        ensurePrimitiveAvailable(8);
        return readBuffer.getDouble();
    }

    /**
     * Not supported; callers use readUTF or the primitive readers instead.
     */
    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads a 2-byte unsigned length, 0 to 65535, then that many bytes in chunks no larger than
     * the ring, since a string can exceed the ring or straddle its end.
     */
    public String readUTF() throws IOException {
        int len = readUnsignedShort();
        byte [] data = new byte[len];
        int offset = 0;
        int bytesRemaining = len;

        do {
            // Each pass takes only the bytes before the reader's limit and the next pass wraps the
            // reader; for len 0 the body runs once, ensureAvailable(0) returns at once and nothing
            // is read.
            ensureAvailable(Math.min(bytesRemaining, writeBuffer.capacity()));

            int bytesToRead = Math.min(readBuffer.remaining(), bytesRemaining);

            readBuffer.get(data, offset, bytesToRead);

            offset += bytesToRead;
            bytesRemaining -= bytesToRead;
        } while (bytesRemaining > 0);

        // Decodes the bytes as standard UTF-8.
        String ret = new String(data, "UTF-8");

        if (internStrings) {
            ret = ret.intern();
        }

        return ret;
    }

    /**
     * Debug text with both views' positions, limits and capacities plus the unread count.
     */
    public String toString() {
        return "ByteBufferDataInputStream:  "
                + " read pos=" + readBuffer.position() + " limit=" + readBuffer.limit()
                + " cap=" + readBuffer.capacity() + " write pos=" + writeBuffer.position()
                + " limit=" + writeBuffer.limit() + " cap=" + writeBuffer.capacity()
                + " available: " + available();
    }

    /**
     * Turns a missing class into NoClassDefFoundError, since this runs during static
     * initialization.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Defaults: big-endian, a 65536-byte buffer, buffer type 0 and no interning.
     */
    public ByteBufferDataInputStream(ReadableByteChannel channel) {
        this(channel, false);
    }

    public ByteBufferDataInputStream(ReadableByteChannel channel, boolean internStrings) {
        this(channel, ByteOrder.BIG_ENDIAN, 65536, 0, internStrings);
    }

    public ByteBufferDataInputStream(
            ReadableByteChannel channel,
            ByteOrder byteOrder,
            int bufferSize,
            int bufferType) {
        this(channel, byteOrder, bufferSize, bufferType, false);
    }

    public ByteBufferDataInputStream(
            ReadableByteChannel channel,
            ByteOrder byteOrder,
            int bufferSize,
            int bufferType,
            boolean internStrings) {
        // A null channel fails here, before any buffer is allocated.
        if (channel == null) {
            throw new NullPointerException();
        }

        this.channel = channel;
        this.internStrings = internStrings;
        createBuffers(byteOrder, bufferSize, bufferType);
        
        // Metric descriptions are looked up by key through the shared resource manager.
        byteCounter =
            new LongCounterMetric(
                "incoming",
                "bytes",
                resourceManager.getString(METRIC_DESCRIPTION_BYTES));
        
        readCounter =
            new LongCounterMetric(
                "incoming",
                "reads",
                resourceManager.getString(METRIC_DESCRIPTION_READS));
    }
}
