package com.melsaro.diagnostics.common.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * DataOutput that writes into a fixed-size byte array and can also read and write
 * at given indexes.
 * The byte order is chosen by the concrete subclass, BigEndianFixedByteArrayDataOutputStream
 * or LittleEndianFixedByteArrayDataOutputStream; see getStream.
 */
public abstract class FixedByteArrayDataOutputStream extends UnsyncFixedByteArrayOutputStream implements DataOutput {

  public FixedByteArrayDataOutputStream(int size) {
    super(size);
  }

  public void writeBoolean(boolean v) throws IOException {
    // Writes past the fixed buffer throw ArrayIndexOutOfBoundsException rather than growing it.
    buf[pos++] = v ? (byte) 0x01 : (byte) 0x00;
  }

  /**
   * Reads a boolean at a specific index
   * @param index
   * @return the byte read as a boolean.  True if it was non-zero
   * @throws IOException
   */
  public boolean readBooleanAtIndex(int index) throws IOException {
    // Any non-zero byte reads as true, not only the 0x01 written by writeBoolean.
    return buf[index] != 0;
  }

  public void writeByte(int v) throws IOException {
    buf[pos++] = (byte)v;
  }

  public void writeByteAtIndex(int index, int v) throws IOException {
    buf[index] = (byte)v;
  }

  public void writeFloat(float v) throws IOException {
    writeInt(Float.floatToIntBits(v));
  }

  public void writeDouble(double v) throws IOException {
    writeLong(Double.doubleToLongBits(v));
  }

  public void writeBytes(String s) throws IOException {
    int len = s.length();
    for (int i = 0 ; i < len ; i++) {
        // Each char keeps only its low eight bits, so characters above 255 lose data.
        buf[pos++] = (byte)s.charAt(i);
    }
  }

  /**
   * Not supported; always throws UnsupportedOperationException.
   */
  public void writeChars(String s) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Reads an int at the given index
   * @param index location to read
   * @return the int
   * @throws IOException
   */
  public abstract int readIntAtIndex(int index) throws IOException;

  /**
   * Writes an int at the given index
   * @param index location to write
   * @param value to write at the index
   * @throws IOException
   */
  public abstract void writeIntAtIndex(int index, int value) throws IOException;

  /**
   * Reads a long at the given index
   * @param index location to read
   * @return the long
   * @throws IOException
   */
  public abstract long readLongAtIndex(int index) throws IOException;


  public byte readByteAtIndex(int start) throws IOException {
    return buf[start];
  }

  /**
   * Helper method that applies the byte order necessary to construct the proper stream.
   * @param order
   * @param maxDataSize
   * @return a stream with the requested byte order
   */
  public static FixedByteArrayDataOutputStream getStream(OurByteOrder order, int maxDataSize) {
    // Any order other than LITTLE_ENDIAN, null included, gives big-endian.
    if( order == OurByteOrder.LITTLE_ENDIAN) {
      return new LittleEndianFixedByteArrayDataOutputStream(maxDataSize);
    }

    return new BigEndianFixedByteArrayDataOutputStream(maxDataSize);
  }
  
  /**
   * Helper method giving an upper bound on the number of bytes needed
   * to write the string.
   * @param str string to write, may be null
   * @return 7 plus three bytes per character
   */
  public static final int getMaxUTFLength(String str) {
    // For "abc" this gives 7 + 9 = 16; three bytes per char is the largest modified UTF-8 encoding
    // of one char.
    return (7 + (str == null ? 0: (str.length() * 3)));
  }
}
