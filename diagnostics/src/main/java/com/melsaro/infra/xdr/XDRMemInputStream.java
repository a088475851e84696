package com.melsaro.infra.xdr;

/**
 * XDR input from a byte array held in memory.
 */
public class XDRMemInputStream implements XDRInputStream {

    private final byte[] buffer;
    private int pos = 0;

    public XDRMemInputStream(byte[] buffer) {
        this.buffer = buffer;
    }

    public int read() throws XDRException {
        if (pos >= buffer.length) {
            throw new XDRException("end of XDR data at byte " + pos);
        }
        return buffer[pos++] & 0xFF;
    }

    public void read(byte[] b, int off, int length) throws XDRException {
        if (length > buffer.length - pos) {
            throw new XDRException("end of XDR data: " + length + " bytes wanted at byte " + pos
                + ", " + (buffer.length - pos) + " left");
        }
        System.arraycopy(buffer, pos, b, off, length);
        pos += length;
    }
}
