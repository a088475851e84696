package com.melsaro.diagnostics.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class implements an output stream in which the data is
 * written into a byte array with a fixed max size. The buffer does not grow;
 * writing past its end fails.
 * <p>
 * The data can be retrieved using <code>getByteArray()</code> and
 * <code>toString()</code>.  or it can be copied to another output stream using
 * <code>writeTo()</code>.
 * </p>
 */
public class UnsyncFixedByteArrayOutputStream extends OutputStream {

    /**
     * The buffer where data is stored.
     */
    protected byte buf[];

    /**
     * The number of valid bytes in the buffer.
     */

    protected int pos;
    /**
     * Position saved by mark() and restored by reset().
     */
    protected int mark;

    /**
     * Creates a new byte array output stream, with a buffer capacity of
     * the specified size, in bytes.
     *
     * @param size the initial size.
     * @throws IllegalArgumentException if size is negative.
     */
    public UnsyncFixedByteArrayOutputStream(int size) {
        super();
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                    + size);
        }
        buf = new byte[size];
    }

    public int getRemaining() {
        return buf.length - pos;
    }
    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param b the byte to be written.
     */
    public void write(int b) {
        // Nothing checks bounds; past the end an ArrayIndexOutOfBoundsException is thrown and pos
        // has moved past the end.
        buf[pos++] = (byte) b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    public void write(byte b[], int off, int len) {
        int newpos = pos + len;
        // Copies before pos changes, so a failed copy leaves pos as it was.
        System.arraycopy(b, off, buf, pos, len);
        pos = newpos;
    }

    /**
     * Writes the complete contents of this byte array output stream to
     * the specified output stream argument, as if by calling the output
     * stream's write method using <code>out.write(buf, 0, count)</code>.
     *
     * @param out the output stream to which to write the data.
     * @throws IOException if an I/O error occurs.
     * @see OutputStream#write(byte[], int, int)
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, this.pos);
      }

    /**
     * Resets the <code>pos</code> field of this byte array output
     * stream to zero, so that all currently accumulated output in the
     * output stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space.
     */
    public void clear() {
        this.pos = 0;
    }

    public byte[] getByteArray() {
        // Returns the whole backing array; only the first size() bytes are valid.
        return buf;
    }

    public int size() {
        return pos;
    }

    public void mark() {
        mark = pos;
    }

    public void reset() {
        pos = mark;
    }

    /**
     * Sets pos without checks; a value beyond buf.length makes getRemaining negative.
     */
    public void reset(int pos) {
        this.pos = pos;
    }

    public String toString() {
        return new String(buf, 0, pos);
    }

    public String toString(String enc)
            throws UnsupportedEncodingException {
        return new String(buf, 0, pos, enc);
    }

    /**
     * @param hibyte the top 8 bits of each resulting character.
     * This method does not properly convert bytes into characters; the
     * <code>new String(byte[], int, int, String charsetName)</code>
     * method, which takes a charset name, or the <code>new String(byte[], int,
     * int)</code> method, which uses the platform's default charset, should be preferred.
     */
    public String toString(int hibyte) {
        return new String(buf, hibyte, 0, pos);
    }

    /**
     * Closing a <tt>UnsyncFixedByteArrayOutputStream</tt> has no effect. The methods in
     * this class can be called after the stream has been closed without
     * generating an <tt>IOException</tt>.
     *
     * @throws IOException never (this method should not declare this exception
     *                     but it has to now due to backwards compatability).
     */
    public void close() throws IOException {
    }


}
