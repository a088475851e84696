/*
 * Loads bytes into one ByteBuffer from a file channel region, a byte array slice or a list of
 * buffers, then serves DataInput reads straight from it. A bufferData call must come before any
 * read, since every read goes to the buffer field. Each read moves the buffer position forward, so
 * values are taken in sequence. The byte order set when buffering or by switchByteOrder decides
 * how multi-byte values are decoded.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.ByteBufferManager;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for reading data from a serialized tree.
 *
 */
public class InputBuffer implements DataInput{

    private ByteBuffer buffer;

    public InputBuffer(){}

    /**
     * Store data from the given file, starting at the given index and of the
     * given length, in a buffer.
     */
    public void bufferData(FileChannel channel, long index, int length) throws IOException {
        // Reallocates only when too small, with a 16384-byte floor, so repeated reads share one
        // buffer; a 100-byte request still gets 16384 bytes.
        if (buffer == null || buffer.capacity() < length){
            createDataBuffer(Math.max(length, 16384));
        }
        buffer.position(0);
        // Setting the limit to length stops the reads from filling more than the requested bytes
        // of a larger buffer.
        buffer.limit(length);
        int bytesRead = 0;
        // Loops until length bytes arrive, advancing the file index by each partial read; -1 is
        // treated as end of file.
        do{
            int read = ByteBufferManager.readData(channel, buffer,index);
            if (-1 == read){
                throw new EOFException();
            }
            index += (long)read;
            bytesRead += read;
        }while(bytesRead < length);
        // Flip puts the limit at the bytes read and the position at 0 for reading.
        buffer.flip();
    }

    public void bufferData(byte[] serializedTree, int off, int len, ByteOrder order){
        // This path allocates a fresh buffer every call; clear after put resets the position to 0
        // for reading.
        buffer = ByteBufferManager.allocateBuffer(len, 0);
        buffer.put(serializedTree, off, len);
        buffer.order(order);
        buffer.clear();
    }

    public void bufferData(int length, List buffers) throws IOException {
        if (buffer == null || buffer.capacity() < length){
            createDataBuffer(Math.max(length, 16384));
        }
        buffer.position(0);
        buffer.limit(length);
        // Buffers are copied in list order; bytes beyond length make put throw
        // BufferOverflowException.
        for (Iterator iter = buffers.iterator(); iter.hasNext(); ) {
            buffer.put((ByteBuffer)iter.next());
        }
        buffer.flip();
    }
    
    public void switchByteOrder( ByteOrder order ) {
        this.buffer.order(order);
    }

    // DataInput methods
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        buffer.get(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        buffer.position(buffer.position() + n);
        return n;
    }

    public boolean readBoolean() throws IOException {
        // Only the byte value 1 reads as true.
        return buffer.get() == 1;
    }

    public byte readByte() throws IOException {
        return buffer.get();
    }

    public int readUnsignedByte() throws IOException {
        return buffer.get() & 0xff;
    }

    public short readShort() throws IOException {
        return buffer.getShort();
    }

    public int readUnsignedShort() throws IOException {
        return buffer.getShort() & 0xffff;
    }

    public char readChar() throws IOException {
        return buffer.getChar();
    }

    public int readInt() throws IOException {
        return buffer.getInt();
    }

    public long readLong() throws IOException {
        return buffer.getLong();
    }

    public float readFloat() throws IOException {
        return buffer.getFloat();
    }

    public double readDouble() throws IOException {
        return buffer.getDouble();
    }

    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String readUTF() throws IOException {
        int len = readShort();
        byte[] bytes = new byte[len];
        int offset = 0;
        int bytesRemaining = len;
        do{
            // Copies no more than remains; with length 10 and 4 bytes left, 4 are copied, the loop
            // ends and 6 remain, so an IOException follows.
            int bytesToRead = Math.min(buffer.remaining(), bytesRemaining);
            buffer.get(bytes, offset, bytesToRead);
            offset += bytesToRead;
            bytesRemaining -= bytesToRead;
        } while(bytesRemaining > 0 && buffer.remaining() > 0);
        if (bytesRemaining > 0){
            throw new IOException("failed to read entire string");
        }
        //TODO - char encoding????
        return new String(bytes, "UTF-8");
    }
    
    /**
     * Create a new internal data buffer of the given size.
     */
    private void createDataBuffer(int size) {
        buffer = ByteBufferManager.allocateBuffer(size, 0);
        // New channel and list buffers start in native byte order.
        buffer.order(ByteOrder.nativeOrder());
    }
}
