package com.melsaro.diagnostics.common.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class for adding StringBuffer functionality to OutputStream.
 * All values are appended to the buffer as their string representation; bytes written through
 * the OutputStream methods are appended as characters.
 **/
public class StringBufferOutputStream extends OutputStream implements DataOutput {

    /**
     * StringBuffer appends are synchronized, so the stream can be shared between threads.
     */
    protected StringBuffer buf;

    /**
     * Creates a new StringBufferOutputStream with buffer capacity of
     * 16 characters, though its size increases automatically if more
     * characters are added.
     */
    public StringBufferOutputStream() {
        this(16);

    }

    /**
     * Creates a new StringBufferOutputStream with buffer capacity of
     * the specified size, in characters. 
     *
     * @param size    the initial size.
     * @exception  IllegalArgumentException if size is negative.
     */
    public StringBufferOutputStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        buf = new StringBuffer(size);
    }

    /**
     * Creates a new StringBufferOutputStream with the buffer
     * initialized to the contents of the specified String. The initial
     * buffer capacity is 16 plus the length of the String argument.
     * @param str    String to initialize buffer from
     */
    public StringBufferOutputStream(String str) {
        buf = new StringBuffer(str);
    }

    /**
     * Reset the buffer
     */
    public void reset() {
        buf.setLength(0);
    }

    /**
     * Converts the buffer's contents into a string.
     */
    public String toString() {
        return buf.toString();
    }

    /**
     * Returns the current size of the buffer.
     *
     * @return  the number of characters in the buffer.
     */
    public int size() {
        return buf.length();
    }

// Closing has no effect; the collected text stays readable and writable afterwards.
    public void close() {
    }

// DataOutput methods
    /**
     * Appends the low eight bits of the given int as one character, so bytes written through the
     * OutputStream methods arrive as text.
     *
     * @param      b   the byte to append.
     */
    public void write(int b) throws IOException {
        buf.append((char) (b & 0xFF));
    }

    /**
     * Appends "true" or "false".
     *
     * @param v the boolean to be written.
     */
    public void writeBoolean(boolean v) {
        buf.append(v);
    }

    /**
     * Appends the decimal representation of the given int.
     *
     * @param v the value to append.
     */
    public void writeByte(int v) {
        buf.append(v);
    }

    /**
     * Appends the decimal representation of the given int.
     *
     * @param v the value to append.
     */
    public void writeShort(int v) {
        buf.append(v);
    }

    /**
     * Appends the decimal representation of the given int.
     *
     * @param v the value to append.
     */
    public void writeChar(int v) {
        buf.append(v);
    }

    /**
     * Appends the decimal representation of the given int.
     *
     * @param v an <code>int</code> to be written.
     */
    public void writeInt(int v) throws IOException {
        buf.append(v);
    }

    /**
     * Appends the decimal representation of the given long.
     *
     * @param v a <code>long</code> to be written.
     */
    public void writeLong(long v) throws IOException {
        buf.append(v);
    }

    /**
     * Appends the string representation of the given float.
     *
     * @param      v   a <code>float</code> value to be written.
     */
    public void writeFloat(float v) throws IOException {
        buf.append(v);
    }

    /**
     * Appends the string representation of the given double.
     *
     * @param      v   a <code>double</code> value to be written.
     */
    public void writeDouble(double v) throws IOException {
        buf.append(v);
    }

    /**
     * Appends the specified string unchanged.
     *
     * @param s   the <code>String</code> to be written.
     */
    public void writeBytes(String s) throws IOException {
        buf.append(s);
    }

    /**
     * Appends the specified string unchanged.
     *
     * @param s   the string whose characters are to be written.
     */
    public void writeChars(String s) throws IOException {
        buf.append(s);
    }

    /**
     * Appends the specified string unchanged.
     *
     * @param      str   a string to be written.
     */
    public void writeUTF(String str) throws IOException {
        buf.append(str);
    }
}
