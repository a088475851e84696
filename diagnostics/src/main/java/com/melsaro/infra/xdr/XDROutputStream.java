package com.melsaro.infra.xdr;

/**
 * Sink for XDR encoded bytes. The coders write whole 4-byte units; getBytes returns everything
 * written so far.
 */
public interface XDROutputStream {

    void write(int b) throws XDRException;

    void write(byte[] b, int off, int length) throws XDRException;

    byte[] getBytes();
}
