package com.melsaro.infra.xdr;

/**
 * XDR output into a growing byte array held in memory.
 */
public class XDRMemOutputStream implements XDROutputStream {

    private byte[] buffer;
    private int pos = 0;

    public XDRMemOutputStream() {
        buffer = new byte[64];
    }

    public void write(int b) {
        ensureCapacity(pos + 1);
        buffer[pos++] = (byte) b;
    }

    public void write(byte[] b, int off, int length) {
        ensureCapacity(pos + length);
        System.arraycopy(b, off, buffer, pos, length);
        pos += length;
    }

    /**
     * @return a copy of the bytes written so far
     */
    public byte[] getBytes() {
        byte[] ret = new byte[pos];
        System.arraycopy(buffer, 0, ret, 0, pos);
        return ret;
    }

    /**
     * Copies at most b.length of the bytes written so far into b.
     *
     * @return the number of bytes copied
     */
    public int getBytes(byte[] b) {
        int ret = Math.min(b.length, pos);
        System.arraycopy(buffer, 0, b, 0, ret);
        return ret;
    }

    /**
     * Moves the write position back to pos; the bytes after it are dropped.
     */
    public void reset(int pos) {
        if (pos < 0 || pos > this.pos) {
            throw new IllegalArgumentException("position " + pos + " is outside 0.." + this.pos);
        }
        this.pos = pos;
    }

    private void ensureCapacity(int size) {
        if (size > buffer.length) {
            byte[] larger = new byte[Math.max(size, buffer.length * 2)];
            System.arraycopy(buffer, 0, larger, 0, pos);
            buffer = larger;
        }
    }
}
