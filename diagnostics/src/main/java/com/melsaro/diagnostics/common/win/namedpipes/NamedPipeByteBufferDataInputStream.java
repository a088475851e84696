/*
 * Reads DataInput primitives and strings from a Windows named pipe handle through one direct
 * ByteBuffer used as a circular buffer. bufferData pulls bytes from the pipe through
 * NPNative.readFile into writeBuffer, a view over the circular region, while readBuffer, a view
 * over the whole allocation, hands them out. dataBuffered and dataRead move each view's limit so
 * the writer never overruns unread bytes. Each read method first calls ensureAvailable or
 * ensurePrimitiveAvailable, which keep reading from the pipe until enough bytes are buffered. A
 * multi-byte primitive that straddles the wrap point is made contiguous by copying its wrapped
 * bytes from the region start into a seven-byte spare tail past the region.
 */
package com.melsaro.diagnostics.common.win.namedpipes;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NamedPipeByteBufferDataInputStream implements DataInput {

    private static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
    /**
     * Resource keys whose looked-up text becomes the description of the two counters built in the
     * constructor.
     */
    private static String METRIC_DESCRIPTION_BYTES = "metric.description.bytebuffer.bytes";
    private static String METRIC_DESCRIPTION_READS = "metric.description.bytebuffer.reads";

    protected static final Logger LOG = LoggerManager.getLogger(NamedPipeByteBufferDataInputStream.class);

    /**
     * The spare tail is one byte shorter than this, since at least one byte of a straddling
     * primitive lies before the wrap point.
     */
    public static final int MAX_PRIMITIVE_SIZE = 8;

    protected int channel;
    /**
     * Spans the whole allocation: position is the next byte to read and limit the end of readable
     * bytes, which can run past writeBuffer's capacity into the spare tail once wrapped bytes have
     * been copied there.
     */
    public ByteBuffer readBuffer;
    /**
     * Circular region of bufferSize - 7 bytes: position is where the next pipe read lands, and
     * limit stops it from overwriting unread bytes.
     */
    public ByteBuffer writeBuffer;
    /**
     * First seven bytes of the region, the source for copies into the spare tail.
     */
    private ByteBuffer copyBuffer;
    public LongCounterMetric byteCounter;
    public LongCounterMetric readCounter;
    private boolean internStrings;

    public NamedPipeByteBufferDataInputStream(int channel) {
        this(channel, false);
    }

    public NamedPipeByteBufferDataInputStream(int channel, boolean internStrings) {
        this(channel, ByteOrder.LITTLE_ENDIAN, 65536, 0, internStrings);
    }

    public NamedPipeByteBufferDataInputStream(int channel, ByteOrder byteOrder, int bufferSize, int bufferType) {
        this(channel, byteOrder, bufferSize, bufferType, false);
    }

    /**
     * A channel of -1 is rejected, the same value the endpoint below uses for a closed handle.
     */
    public NamedPipeByteBufferDataInputStream(int channel, ByteOrder byteOrder, int bufferSize, int bufferType, boolean internStrings) {
        if(-1 == channel) {
            throw new NullPointerException();
        }
        this.channel = channel;
        this.internStrings = internStrings;
        createBuffers(byteOrder, bufferSize, bufferType);
        byteCounter = new LongCounterMetric("incoming", "bytes", resourceManager.getString(METRIC_DESCRIPTION_BYTES));
        readCounter = new LongCounterMetric("incoming", "reads", resourceManager.getString(METRIC_DESCRIPTION_READS));
    }

    protected void createBuffers(ByteOrder byteOrder, int bufferSize, int bufferType) {
        // With 15 bytes the region is 8 bytes, just enough to buffer one long; with the default
        // 65536 the region is bytes 0..65528 and the tail 65529..65535.
        if(bufferSize < 15) {
            throw new IllegalArgumentException("circular buffer requires minimum buffer size of 15 bytes, one byte less than two of the largest primitive type");
        }
        readBuffer = ByteBuffer.allocateDirect(bufferSize);
        readBuffer.order(byteOrder);
        // Each slice is taken while the limit is temporarily narrowed; the last two lines then
        // leave the reader empty and the writer open over the whole region.
        writeBuffer = readBuffer.limit(bufferSize - MAX_PRIMITIVE_SIZE + 1).slice();
        copyBuffer = readBuffer.limit(MAX_PRIMITIVE_SIZE - 1).slice();
        readBuffer.limit(0);
        writeBuffer.limit(writeBuffer.capacity());
    }

    /**
     * Discards all buffered bytes: the reader gets nothing to read and the writer may fill the
     * whole region again.
     */
    public void clear() {
        writeBuffer.clear();
        readBuffer.clear();
        readBuffer.limit(0);
    }

    public void switchByteOrder(ByteOrder byteOrder) {
        writeBuffer.order(byteOrder);
        readBuffer.order(byteOrder);
    }

    /**
     * When the reader's limit reaches into the tail, wrapped data also sits at the region start:
     * e.g. region 9, reader at 7 with limit 11, writer at 5 gives 4 + 5 - 2 = 7, the two copied
     * tail bytes counted only once.
     */
    public int available() {
        int ret = readBuffer.remaining();
        if(readBuffer.limit() >= (readBuffer.capacity() - MAX_PRIMITIVE_SIZE + 1)) {
            ret += writeBuffer.position();
            ret -= (readBuffer.limit() - (readBuffer.capacity() - MAX_PRIMITIVE_SIZE + 1));
        }
        return ret;
    }

    /**
     * Expects the reader's limit to sit at the region end, so the copied bytes follow it directly;
     * the mark keeps the primitive's start.
     */
    private void copyBytesToPrimitiveSpace(int bytesToCopy) {
        readBuffer.mark();
        //  Copy bytes from beginning of data buffer into extra buffer space at the end
        //  so that they may be read contiguously.
        copyBuffer.limit(bytesToCopy);
        readBuffer.position(readBuffer.limit());
        readBuffer.limit(readBuffer.limit() + bytesToCopy);
        readBuffer.put(copyBuffer);
        //  Return to the start of the primitive
        readBuffer.reset();
        copyBuffer.position(0);
    }

    /**
     * For a long with 3 bytes left before the wrap point, 5 bytes are copied into the tail and
     * getLong then reads 8 contiguous bytes.
     */
    private void ensurePrimitiveAvailable(int primitiveSize) throws IOException {
        if(readBuffer.remaining() >= primitiveSize) {
            return;
        }
        ensureAvailable(primitiveSize);
        if(readBuffer.remaining() >= primitiveSize) {
            return;
        }

        //  There are not enough continous bytes from our current position to read the primitive.
        //  ensureAvailable() guarantees that there are enough bytes somewhere in the readBuffer.
        //  In order to read the bytes contiguously, we must copy the bytes to finish the primitive
        //  from the beginning of the circular buffer into the extra unused space at the end.
        int wrappedBytes = primitiveSize - readBuffer.remaining();
        if(wrappedBytes > 0) {
            copyBytesToPrimitiveSpace(wrappedBytes);
        }
    }

    /**
     * Blocks on pipe reads until byteCount bytes are buffered anywhere in the circle, not
     * necessarily contiguously.
     */
    public void ensureAvailable(int byteCount) throws IOException {
        if(byteCount > writeBuffer.capacity()) {
            throw new IllegalArgumentException("unable to buffer " + byteCount + " bytes, buffer is only " + writeBuffer.capacity() + " bytes");
        }
        if(readBuffer.remaining() >= byteCount) {
            return;
        }
        //  We may need to wrap the position so that the next buffer read fills the
        //  the end of the buffer.
        if(readBuffer.position() >= writeBuffer.capacity()) {
            wrapToStart();
        }
        // A full buffer ends the loop; since byteCount never exceeds the capacity, full also means
        // enough.
        boolean bufferFull = available() == writeBuffer.capacity();
        while(!bufferFull && available() < byteCount) {
            // bufferData pins the writer's limit to its position, so the writer must be reopened
            // before the next pipe read.
            if(writeBuffer.position() == writeBuffer.limit()) {
                dataRead();
            }
            bufferFull = bufferData();
        }
    }

    /**
     * Moves a reader that ran into the tail back by the region size, e.g. 65531 becomes 2 for a
     * 65529-byte region, and limits it to the bytes written since the wrap.
     */
    protected final void wrapToStart() {
        readBuffer.position(readBuffer.position() - writeBuffer.capacity());
        readBuffer.limit(writeBuffer.position());
    }

    /**
     * Reads as many bytes as the writer has room for, treats a broken pipe as end of stream and
     * any other error code as an IOException, then returns whether the buffer is full.
     */
    public final boolean bufferData() throws IOException {
        int bytesRead[] = new int[1];
        int ret = NPNative.readFile(channel, writeBuffer, writeBuffer.remaining(), writeBuffer.position(), bytesRead, 0);
        int read;
        //  109: broken pipe
        if (ret == 109L)
        {
            read = -1;
        }
        //  234: more data
        else if (ret == 234L)
        {
            //TODO:  HANDLE MORE DATA
            read = bytesRead[0];
            writeBuffer.position(writeBuffer.position() + read);
            writeBuffer.limit(writeBuffer.position());
        }else if (ret != 0)
        {
            throw new IOException("err=" + ret);
        }else
        {
            read = bytesRead[0];
            writeBuffer.position(writeBuffer.position() + read);
            writeBuffer.limit(writeBuffer.position());
        }
        if (-1 == read)
        {
            throw new EOFException();
        }
        readCounter.increment(1L);
        byteCounter.increment(read);
        dataBuffered();
        return (available() == writeBuffer.capacity());
    }

    /**
     * Makes the new bytes readable; when the writer reaches the region end it restarts at 0 and
     * may fill only up to the reader's position.
     */
    private void dataBuffered() {
        if(readBuffer.limit() < writeBuffer.position()) {
            readBuffer.limit(writeBuffer.position());
        }
        if(writeBuffer.position() == writeBuffer.capacity()) {
            writeBuffer.position(0);
            writeBuffer.limit(readBuffer.position());
        }
    }

    public final void dataRead() {
        //  Update the write limit to follow the read position.
        //  Wrap the read buffer to the beginning and open the writer to the end
        //  of the buffer if the read position has exceeded the end of the buffer.
        if(readBuffer.position() >= writeBuffer.capacity()) {
            wrapToStart();
            writeBuffer.limit(writeBuffer.capacity());
        }
        //  Otherwise, if the reader is at or before the write limit, open the
        //  writer up to the end of the buffer.
        else if(readBuffer.position() <= writeBuffer.limit()) {
            writeBuffer.limit(writeBuffer.capacity());
        }
        // Lets a writer that is behind the reader fill the freed bytes, up to but not past the
        // reader's position.
        if(writeBuffer.limit() < readBuffer.position()) {
            writeBuffer.limit(readBuffer.position());
        }
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    /**
     * When exactly len bytes remain contiguous, the else branch copies them all and the second get
     * copies zero bytes after dataRead.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        ensureAvailable(len);
        if(readBuffer.remaining() > len) {
            //  Contiguous buffer available
            readBuffer.get(b, off, len);
        } else {
            int partialLen = readBuffer.remaining();
            //  Copy bytes from the read buffer
            readBuffer.get(b, off, partialLen);
            //  Tell the buffer which bytes were read and read the rest
            dataRead();
            readBuffer.get(b, off + partialLen, len - partialLen);
        }
    }

    /**
     * Straddling case: region 9, reader at 6 with 3 left, n = 10, so the reader moves to the
     * region end, wraps to 0, then to 7.
     */
    public int skipBytes(int n) throws IOException {
        ensureAvailable(n);
        if(readBuffer.remaining() >= n) {
            //  Contiguous buffer available
            readBuffer.position(readBuffer.position() + n);
        } else {
            int partialLen = readBuffer.remaining();
            readBuffer.position(writeBuffer.capacity());
            dataRead();
            readBuffer.position(n - partialLen);
        }
        return n;
    }

    public boolean readBoolean() throws IOException {
        ensureAvailable(1);
        // Only a byte equal to 1 yields true; 2 or any other value yields false.
        return readBuffer.get() == 1;
    }

    public byte readByte() throws IOException {
        // A single byte never straddles the wrap point, so the contiguity copy is not needed.
        ensureAvailable(1);
        return readBuffer.get();
    }

    public int readUnsignedByte() throws IOException {
        ensureAvailable(1);
        return readBuffer.get() & 0xff;
    }

    public short readShort() throws IOException {
        // The byte order set in createBuffers or switchByteOrder decides how these bytes are
        // combined.
        ensurePrimitiveAvailable(2);
        return readBuffer.getShort();
    }

    public int readUnsignedShort() throws IOException {
        ensurePrimitiveAvailable(2);
        return readBuffer.getShort() & 0xffff;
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

    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads a two-byte unsigned length (0..65535) and then the bytes in chunks, since a string may
     * be longer than the region or cross the wrap point.
     */
    public String readUTF() throws IOException {
        int len = readUnsignedShort();
        byte[] data = new byte[len];
        int offset = 0;
        int bytesRemaining = len;
        do {
            // A zero length passes straight through: ensureAvailable(0) returns at once and no
            // bytes are copied.
            ensureAvailable(Math.min(bytesRemaining, writeBuffer.capacity()));
            int bytesToRead = Math.min(readBuffer.remaining(), bytesRemaining);
            readBuffer.get(data, offset, bytesToRead);
            offset += bytesToRead;
            bytesRemaining -= bytesToRead;
        } while(bytesRemaining > 0);
        // Decodes with the standard UTF-8 charset rather than DataInput's modified UTF-8.
        String ret = new String(data, "UTF-8");
        if(internStrings) {
            ret = ret.intern();
        }
        return ret;
    }

    @Override
    public String toString() {
        return "ByteBufferDataInputStream:   read pos=" + readBuffer.position() + " limit=" + readBuffer.limit() + " cap=" + readBuffer.capacity() +
                " write pos=" + writeBuffer.position() + " limit=" + writeBuffer.limit() + " cap=" + writeBuffer.capacity() +
                " available: " + available();
    }
}
