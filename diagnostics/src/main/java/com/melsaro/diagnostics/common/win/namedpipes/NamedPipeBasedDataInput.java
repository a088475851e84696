/*
 * Implements DataInput over a named-pipe handle by reading into a direct ByteBuffer, in which the
 * bytes between position and limit are the unread data. Every read method first calls bufferData
 * with its width. That call appends pipe reads at the limit until enough bytes are unread,
 * compacting the data to the front when space runs out. The method then consumes the bytes with
 * the buffer's relative getters. Multi-byte values use the buffer's byte order, which is
 * little-endian unless chosen otherwise.
 */
package com.melsaro.diagnostics.common.win.namedpipes;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * <p>
 * The underlying buffer is java.nio.DirectByteBuffer that wraps around the
 * memory managed by the OS.
 */
public class NamedPipeBasedDataInput implements DataInput {

  final ByteBuffer buffer;
  final int pipeHandle;

  public NamedPipeBasedDataInput(int pipeHandle, int maxBufferSize) {
    this(pipeHandle, maxBufferSize, ByteOrder.LITTLE_ENDIAN);
  }

  public NamedPipeBasedDataInput(int pipeHandle, int maxBufferSize, ByteOrder order) {
    this.pipeHandle = pipeHandle;
    this.buffer = ByteBuffer.allocateDirect(maxBufferSize);

    // Limit 0 marks the new buffer as holding no unread bytes, so the first read goes to the pipe.
    buffer.limit(0);

    buffer.order(order);
  }

  /**
   * The requested size must fit in the capacity along with the unread bytes; otherwise the loop
   * ends in IllegalArgumentException.
   */
  public void bufferData(int size) throws IOException {
    // Make sure there's enough data in the buffer, if there is the case, just
    // return
    if (buffer.limit() - buffer.position() >= size) {
      return;
    }

    int free = buffer.capacity() - buffer.limit();
    int offset = buffer.limit();

    // Example: capacity 400, position 390, limit 400, size 20: only 10 bytes are unread and none
    // are free, so compacting moves them to 0..10 and leaves 390 bytes free from offset 10.
    if (free == 0) {
      compact();
      free = buffer.capacity() - buffer.limit();
      offset = buffer.limit();
    }

    boolean compacted = false;

    int[] bytesRead = new int[1];
    int msgLen = 0;
    do {
      // The native read writes up to free bytes into the buffer at offset and reports the count in
      // bytesRead[0].
      int ret = NPNative.readFile(pipeHandle, buffer, free, offset, bytesRead, 0);
      msgLen += bytesRead[0];

      // account for the newly buffered data
      buffer.limit(offset + bytesRead[0]);

      if (ret != NPNative.ERROR_SUCCESS) {
        // In message mode this means the message was longer than the free space; the part already
        // read is kept, the buffer is compacted and the loop reads the remainder.
        if (ret == NPNative.ERROR_MORE_DATA) {
          // compact the buffer
          compact();
          // fall through
        } else if (ret == NPNative.ERROR_BROKEN_PIPE) {
          throw new BrokenPipeException();
        } else {
          throw new IOException("Unable to read from pipe (err=" + ret + ")");
        }
      }

      // offset is pointing at the buffers limit
      offset = buffer.limit();
      free = buffer.capacity() - buffer.limit();

      // A full buffer is compacted once; if it fills again while still short of size, the unread
      // data has no room to grow and the request fails.
      if (free == 0) {
        if (compacted) {
          throw new IllegalArgumentException("Not enough buffer space to read message (msgLen=" + msgLen + ", request size=" + size + ", data in buffer=" + (buffer.limit() - buffer.position())
              + ")");
        } else {
          compact();
          offset = buffer.limit();
          free = buffer.capacity() - buffer.limit();
          compacted = true;
        }
      }

      // one read is not always sufficient - need to repeat until enough data
      // was accumulated in the buffer
    } while (buffer.limit() - buffer.position() < size);
  }

  /**
   * ByteBuffer.compact leaves position at the byte count and limit at capacity, so both are reset
   * to keep the buffer in read form with the unread bytes at the front.
   */
  private void compact() {
    int bytesToCompact = buffer.limit() - buffer.position();
    buffer.compact();
    buffer.position(0);
    buffer.limit(bytesToCompact);
  }

  public boolean readBoolean() throws IOException {
    bufferData(1);
    // Only a byte equal to 1 reads as true.
    return buffer.get() == 1 ? true : false;
  }

  public byte readByte() throws IOException {
    bufferData(1);
    return buffer.get();
  }

  public char readChar() throws IOException {
    bufferData(2);
    return buffer.getChar();
  }

  public double readDouble() throws IOException {
    bufferData(8);
    return buffer.getDouble();
  }

  public float readFloat() throws IOException {
    bufferData(4);
    return buffer.getFloat();
  }

  public void readFully(byte[] b) throws IOException {
    bufferData(b.length);
    buffer.get(b);
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    bufferData(len);
    buffer.get(b, off, len);
  }

  public int readInt() throws IOException {
    bufferData(4);
    return buffer.getInt();
  }

  public String readLine() throws IOException {
    throw new UnsupportedOperationException();
  }

  public long readLong() throws IOException {
    bufferData(8);
    return buffer.getLong();
  }

  public short readShort() throws IOException {
    bufferData(2);
    return buffer.getShort();
  }

  /**
   * The length is an unsigned 16-bit prefix in the buffer's byte order; that many bytes follow and
   * are decoded as UTF-8.
   */
  public String readUTF() throws IOException {
    int len = readUnsignedShort();
    byte[] data = new byte[len];
    readFully(data);
    return new String(data, "UTF-8");
  }

  public int readUnsignedByte() throws IOException {
    bufferData(1);
    return buffer.get() & 0xff;
  }

  public int readUnsignedShort() throws IOException {
    bufferData(2);
    // Masking turns the signed short into a value from 0 to 65535.
    return buffer.getShort() & 0xffff;
  }

  public int skipBytes(int n) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Applies to all multi-byte reads that follow, including those of bytes already buffered.
   */
  public void switchByteOrder(ByteOrder littleEndian) {
    buffer.order(littleEndian);
  }

  public void dump() {
    for (int i = buffer.position(); i < buffer.limit(); i++) {
      System.out.print(buffer.get(i) + ", ");
    }
    System.out.println();
  }

  /**
   * Prints at most n unread bytes with absolute gets, clamping n to what is buffered, so position
   * does not move.
   */
  public void dump(int n) {
    if (buffer.limit() - buffer.position() < n) {
      n = buffer.limit() - buffer.position();
    }

    for (int i = buffer.position(); i < buffer.position() + n; i++) {
      System.out.print(buffer.get(i) + ", ");
    }
    System.out.println(" ...");
  }
}
