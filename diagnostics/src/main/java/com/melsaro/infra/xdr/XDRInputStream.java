package com.melsaro.infra.xdr;

/**
 * Source of XDR encoded bytes. Reads never return short: running out of bytes is an XDRException.
 */
public interface XDRInputStream {

    /**
     * @return the next byte, 0 to 255
     */
    int read() throws XDRException;

    /**
     * Fills b from off with exactly length bytes.
     */
    void read(byte[] b, int off, int length) throws XDRException;
}
