package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringByteEncoderTest {

    @Test
    public void utf8RoundTripKeepsNonAsciiText() {
        String text = "caf\u00e9 \u20ac \ud83d\ude00";
        byte[] bytes = StringByteEncoder.getUtf8Bytes(text);
        assertEquals(14, bytes.length);
        assertEquals(text, StringByteEncoder.getStringFromUtf8Bytes(bytes));
    }

    @Test
    public void hexTextCoversNegativeBytes() {
        assertEquals("00", StringByteEncoder.toHexByte((byte) 0));
        assertEquals("80", StringByteEncoder.toHexByte((byte) -128));
        assertEquals("0aff7f", StringByteEncoder.hexDump(new byte[] {10, -1, 127}));
    }

    @Test
    public void littleEndianUnicodeIsReadFromTheOffset() {
        byte[] packet = {9, 9, 'h', 0, 'i', 0, (byte) 0xac, 0x20};
        assertEquals("hi\u20ac", StringByteEncoder.getStringFromUnicodeLittleBytes(packet, 2, 6));
    }

    @Test
    public void asciiBytesReplaceOtherCharacters() {
        assertArrayEquals(new byte[] {'a', '?'}, StringByteEncoder.getAsciiBytes("a\u00e9"));
    }
}
