package com.melsaro.diagnostics.common.util;

import java.io.UnsupportedEncodingException;

/**
 * A class for performing Base64 content encoding.
 */
public class B64Code {

    /**
     * All methods delegate to this one shared instance, so any state B64Coder keeps is shared
     * across threads.
     */
    private static final B64Coder coder = new B64Coder();

    /**
     * A method to encode a ASCII string in base64.
     *
     * @param s String to encode.
     * @return Base64 encoded string.
     */
    public static String encode(String s) {
        // Uses whatever charset B64Coder picks by default; use the two-argument overload when the
        // byte encoding matters.
        return coder.encode(s);
    }

    /**
     * A method to encode a character set string in base64.
     *
     * @param s               String to encode.
     * @param charEncoding Character encoding.
     * @return Base64 encoded string.
     * @throws UnsupportedEncodingException If the character set encoding is not supported.
     */
    public static String encode(String s, String charEncoding)
            throws UnsupportedEncodingException {
        return coder.encode(s, charEncoding);
    }

    /**
     * A method to encode a byte array in base64.
     *
     * @param b The byte array to encode.
     * @return Base64 encoded output.
     */
    public static char[] encode(byte[] b) {
        return coder.encode(b);
    }

    /**
     * A method to decode a base64 ASCII string.
     *
     * @param s String to decode.
     * @return Decoded string.
     */
    public static String decode(String s) {
        return coder.decode(s);
    }

    /**
     * A method to decode a base64 ASCII string using specific character encoding.
     *
     * @param s               Base64 string to decode.
     * @param charEncoding Character encoding to use.
     * @return The decoded form of the character string.
     * @throws UnsupportedEncodingException - If the character set encoding is not supported.
     */
    public static String decode(String s, String charEncoding)
            throws UnsupportedEncodingException {
        return coder.decode(s, charEncoding);
    }

    /**
     * A method to decode a base64 ASCII character array.
     *
     * @param b Base64 char array to decode.
     * @return decoded byte array.
     */
    public static byte[] decode(char[] b) {
        // Returns raw bytes with no charset step, so it is the inverse of encode(byte[]), not of
        // encode(String).
        return coder.decode(b);
    }
}
