package com.melsaro.infra.xdr;

/**
 * Coder for the XDR int: four bytes, most significant first (two's complement).
 */
public class XDRint {

    public void sencode(XDROutputStream out, int value) throws XDRException {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public int sdecode(XDRInputStream in) throws XDRException {
        byte[] b = new byte[4];
        in.read(b, 0, 4);
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }
}
