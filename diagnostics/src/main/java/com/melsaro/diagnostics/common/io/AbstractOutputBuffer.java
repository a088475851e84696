package com.melsaro.diagnostics.common.io;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AbstractOutputBuffer is an abstract base class for writing data into byte buffers. Subclasses
 * supply a new current buffer through allocateBuffer() when the current one has too little room.
 * <p/>
 * The buffer size controls how many bytes can be buffered before having to flush the buffer. This 
 * provides a convenient means of implementing sliding buffer semantics.
 */
public abstract class AbstractOutputBuffer implements DataOutput, OutputBuffer {
    /**
     * Subclasses must set this before any write, because the base constructors leave it null.
     */
    protected ByteBuffer currentBuffer;
    protected final int  bufferSize;

    /**
     * 64 KiB, used when a subclass does not pass its own size.
     */
    public static final int DEFAULT_BUFFER_SIZE = 65536;


    public AbstractOutputBuffer() {
        this( DEFAULT_BUFFER_SIZE );
    }

    public AbstractOutputBuffer(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Copies all of src's remaining bytes, spreading them over new buffers as needed. Afterwards
     * src's position and limit are restored, so src reads as untouched.
     */
    public void put(ByteBuffer src) throws IOException {
        int len = src.remaining();
        int position = src.position();
        int limit = src.limit();

        while (len > 0){
            // A new buffer is requested whenever the rest does not fit, even if part of it would.
            // The min below covers a new buffer smaller than len.
            if (currentBuffer.remaining() < len){
                allocateBuffer();
            }
            int putLen = Math.min( len, currentBuffer.remaining() );
            // Narrowing the limit makes put copy only putLen bytes, which fit in currentBuffer.
            src.limit(src.position() + putLen );
            currentBuffer.put(src);
            len -= putLen;
        }
        src.limit(limit);
        src.position( position );
   }

    /**
     * Every write method writes into currentBuffer right after this returns, so it must leave a
     * buffer with room.
     */
    protected abstract void allocateBuffer() throws IOException;

    /**
     * Multi-byte writes on the current buffer use this order.
     */
    public void switchByteOrder(ByteOrder byteOrder) {
        currentBuffer.order(byteOrder);
    }

    public void write(int b) throws IOException {
        if (currentBuffer.remaining() < 1){
            allocateBuffer();
        }
        // Put the byte
        currentBuffer.put((byte)(b & 0xff));
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Same chunking as put: data larger than one buffer is split across several.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0){
            if (currentBuffer.remaining() < len){
                allocateBuffer();
            }
            int putLen = Math.min( len, currentBuffer.remaining() );
            currentBuffer.put(b, off, putLen);
            len -= putLen;
            off += putLen;
        }
    }

    public void writeBoolean(boolean v) throws IOException {
        if (currentBuffer.remaining() < 1){
            allocateBuffer();
        }
        // Put the byte
        currentBuffer.put((byte)(v ? 1 : 0));
    }

    public void writeByte(int v) throws IOException {
        if (currentBuffer.remaining() < 1){
            allocateBuffer();
        }
        // Put the byte
        currentBuffer.put((byte)(v & 0xff));
    }

    /**
     * Fixed-width writes check for their whole width, so one value is never split across buffers.
     */
    public void writeShort(int v) throws IOException {
        if (currentBuffer.remaining() < 2){
            allocateBuffer();
        }
        // Put the value
        currentBuffer.putShort((short)(v & 0xffff));
    }

    public void writeChar(int v) throws IOException {
        if (currentBuffer.remaining() < 2){
            allocateBuffer();
        }
        // Put the value
        currentBuffer.putChar((char)v);
    }

    public void writeInt(int v) throws IOException {
        if (currentBuffer.remaining() < 4){
            allocateBuffer();
        }
        // Put the value
        currentBuffer.putInt(v);
    }

    public void writeLong(long v) throws IOException {
        if (currentBuffer.remaining() < 8){
            allocateBuffer();
        }
        // Put the value
        currentBuffer.putLong(v);
    }

    public void writeFloat(float v) throws IOException {
        if (currentBuffer.remaining() < 4){
            allocateBuffer();
        }
        // Put the value
        currentBuffer.putFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        if (currentBuffer.remaining() < 8){
            allocateBuffer();
        }
        // Put the value
        currentBuffer.putDouble(v);
    }

    public void writeBytes(String s) throws IOException {
        byte[] bytes = s.getBytes();
        if (currentBuffer.remaining() < bytes.length){
            allocateBuffer();
        }
        // Put the bytes
        currentBuffer.put(bytes);
    }

    public void writeChars(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeUTF(String str) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        writePreserializedString( bytes );
    }

    /**
     * Writes a two-byte length prefix, then the bytes, which may span buffers. For example, a
     * 3-byte array writes 5 bytes: the length 3, then the data.
     */
    public void writePreserializedString(byte[] bytes) throws IOException {
        writeShort(bytes.length);

        // Write as many bytes as possible
        int offset = 0;
        int bytesRemaining = bytes.length;
        int bytesToWrite;
        int socketBufferRemaining;
        // A do-while loop runs once even for an empty array, writing zero bytes after the prefix.
        do{
            socketBufferRemaining = currentBuffer.remaining();
            if (socketBufferRemaining <= 0){
                allocateBuffer();
                socketBufferRemaining = currentBuffer.remaining();
            }
            // Write the min of what's available or what's remaining
            bytesToWrite = Math.min(socketBufferRemaining, bytesRemaining);

            // Put these bytes
            currentBuffer.put( bytes, offset, bytesToWrite );

            // Update
            bytesRemaining -= bytesToWrite;
            // Increment offset
            offset += bytesToWrite;

        } while (bytesRemaining > 0);

   }

    /**
     * Counts only the bytes held in the current buffer.
     */
    public int getBufferedByteCount() {
        // This may be overridden to account for multiple buffers
        return currentBuffer.position();
    }
}
