package com.melsaro.diagnostics.common.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 4648, standard alphabet, with '=' padding) for strings, bytes and chars. Strings
 * without a named encoding are taken as ISO-8859-1, one byte per character. Holds no state, so one
 * instance can be shared by all threads.
 */
public class B64Coder {

    public String encode(String s) {
        return new String(encode(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    public String encode(String s, String charEncoding) throws UnsupportedEncodingException {
        return new String(encode(s.getBytes(charEncoding)));
    }

    public char[] encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b).toCharArray();
    }

    public String decode(String s) {
        return new String(decode(s.toCharArray()), StandardCharsets.ISO_8859_1);
    }

    public String decode(String s, String charEncoding) throws UnsupportedEncodingException {
        return new String(decode(s.toCharArray()), charEncoding);
    }

    /**
     * Throws IllegalArgumentException when the chars are not valid Base64.
     */
    public byte[] decode(char[] b) {
        return Base64.getDecoder().decode(new String(b));
    }
}
