package com.melsaro.diagnostics.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between strings and bytes in fixed character sets, and hex text for bytes.
 */
public final class StringByteEncoder {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringByteEncoder() {
    }

    public static byte[] getUtf8Bytes(String s) {
        // No text gives no bytes: HttpClientHelper sends a GET when there is no body.
        return null == s ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String getStringFromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Characters outside US-ASCII become '?'.
     */
    public static byte[] getAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Reads length bytes from offset as UTF-16 little-endian, two bytes per character.
     */
    public static String getStringFromUnicodeLittleBytes(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_16LE);
    }

    /**
     * Two lowercase hex digits for the byte, for example "0f" or "ff".
     */
    public static String toHexByte(byte b) {
        return new String(new char[] {HEX_DIGITS[(b >> 4) & 0x0f], HEX_DIGITS[b & 0x0f]});
    }

    /**
     * All bytes as lowercase hex, two digits each with no separator; "null" for a null array.
     */
    public static String hexDump(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
