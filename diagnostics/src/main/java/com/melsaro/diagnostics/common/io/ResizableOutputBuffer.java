package com.melsaro.diagnostics.common.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p/>
 * An optimized growable repeatable chunk based output buffer with minimal
 * overhead and the ability to re-use
 * allocated ByteBuffers.
 */
public class ResizableOutputBuffer extends AbstractOutputBuffer {

    /**
     * Pages in write order; once allocated they are kept and reused after clear, so memory never
     * shrinks.
     */
    private final LinkedList<ByteBuffer> buffers;
    /**
     * Walks the existing pages after clear; empty when a fresh page must be allocated instead.
     */
    private Iterator<ByteBuffer> nextBuffer;
    /**
     * Bytes written to pages before the current one, so the total count is this plus the current
     * position.
     */
    private int nonCurrentBufferedBytes = 0;
    /**
     * Byte order of the last page handed out by getBufferedData, restored on the next page.
     */
    private ByteOrder savedOrder;

    /**
     * Creates a new output buffer with a page size of 64K.
     */
    public ResizableOutputBuffer() {
        this(64 * 1024);
    }

    /**
     * Creates a new output buffer with a page size of <code>bufferSize</code>.
     *
     * @param bufferSize buffer page size
     */
    public ResizableOutputBuffer(int bufferSize) {
        super(bufferSize);
        buffers = new LinkedList<ByteBuffer>();
        nextBuffer = Collections.EMPTY_LIST.iterator();
        allocateBuffer();
    }

    /**
     * Seals the current page for reading and moves to the next page, reusing an old one when
     * available.
     */
    protected void allocateBuffer() {
        ByteOrder order;
        if (null != currentBuffer) {
            nonCurrentBufferedBytes += currentBuffer.position();
            // Flip leaves the page readable from 0 to the written position, as getBufferedData
            // returns it.
            currentBuffer.flip();
            // carry the byte order of the previous page over to the next one
            order = currentBuffer.order();
        } else {
            order = null != savedOrder ? savedOrder : ByteOrder.BIG_ENDIAN;
        }
        if (nextBuffer.hasNext()) {
            currentBuffer = nextBuffer.next();
            // A reused page may hold stale bytes past position 0; they are overwritten, never
            // read.
            currentBuffer.limit(currentBuffer.capacity());   // limit was set to 0 by clear
        } else {
            // Drop the exhausted iterator so a later call does not call hasNext on it.
            nextBuffer = Collections.EMPTY_LIST.iterator();
            currentBuffer = ByteBufferManager.allocateBuffer(bufferSize, 0);
            buffers.add(currentBuffer);
        }
        currentBuffer.order(order);
    }

    /**
     * Return buffered data, and make all buffered bytes unavailable for returning again.
     * You MUST call clear after using the buffers, and you MUST NOT use the list of ByteBuffers
     * returned by this method after calling clear.
     *
     * @return A list of ByteBuffers with buffered data
     */
    public List<ByteBuffer> getBufferedData() {
        // After this, currentBuffer is null, so writes before clear would fail; clear restores a
        // page.
        nonCurrentBufferedBytes += currentBuffer.position();
        currentBuffer.flip();
        savedOrder = currentBuffer.order();
        currentBuffer = null;
        return buffers;
    }

    public void clear() {
        nonCurrentBufferedBytes = 0;
        for (ByteBuffer buffer : buffers) {
            buffer.position(0);
            buffer.limit(0);
        }
        nextBuffer = buffers.iterator();
        // Reuses the first page, so after any clear the buffer again starts at pages.get(0).
        allocateBuffer();
    }

    public int getBufferedByteCount() {
        return nonCurrentBufferedBytes + (null != currentBuffer ? currentBuffer.position() : 0);
    }

    /**
     * Overwrites the first four bytes of page 0; the page must hold at least four written bytes
     * and the byte order in use.
     */
    public void hackWriteBlockLength(int blockLength) {
        ByteBuffer buffer = buffers.get(0);
        buffer.putInt(0, blockLength);
    }

    /**
     * This method will call getBufferedData, use the data and THEN clear the
     * underlying buffers before returning. This should only be used if you will
     * not be especially heavy on calls to this method since it will copy the array
     * of bytes as well. If you do further writes or something else after this call but
     * during the same block it will cause data corruption with the next write.
     *
     * @return All buffered data in a single continuous byte array after clearing
     * internal buffered data.
     */
    public byte[] toByteArray() {
        // Sized before getBufferedData, which nulls currentBuffer, so the current page's bytes are
        // counted.
        byte[] ret = new byte[getBufferedByteCount()];
        List<ByteBuffer> buffers = getBufferedData();
        int off = 0;
        for (ByteBuffer next : buffers) {
            int toCopy = next.remaining();
            next.get(ret, off, toCopy);
            off += toCopy;
        }
        clear();
        return ret;
    }
}
