package com.melsaro.infra.xdr;

import java.io.UnsupportedEncodingException;

/**
 * Coder for the XDR string: the byte count as an XDR int, the UTF-8 bytes, then zero bytes up to
 * the next multiple of four. "abcde" takes 4 + 5 + 3 = 12 bytes.
 */
public class XDRString {

    private static final String CHARSET = "UTF-8";
    private static final byte[] PADDING = new byte[3];

    private XDRint intCoder = new XDRint();

    public void sencode(XDROutputStream out, String value) throws XDRException {
        byte[] bytes;
        try {
            bytes = value.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new XDRException(e.getMessage());
        }
        intCoder.sencode(out, bytes.length);
        out.write(bytes, 0, bytes.length);
        out.write(PADDING, 0, padding(bytes.length));
    }

    public String sdecode(XDRInputStream in) throws XDRException {
        int length = intCoder.sdecode(in);
        if (length < 0) {
            throw new XDRException("invalid XDR string length: " + length);
        }
        byte[] bytes = new byte[length];
        in.read(bytes, 0, length);
        in.read(new byte[3], 0, padding(length));
        try {
            return new String(bytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new XDRException(e.getMessage());
        }
    }

    private static int padding(int length) {
        return (4 - (length % 4)) % 4;
    }
}
