package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64CodesTest {

    private static final byte[] BYTES = {(byte) 0xfb, (byte) 0xff, (byte) 0xfe, 0x00};

    @Test
    public void standardCodeRoundTripsBytesAndLatin1Text() {
        char[] encoded = B64Code.encode(BYTES);
        assertEquals("+//+AA==", new String(encoded));
        assertArrayEquals(BYTES, B64Code.decode(encoded));
        assertEquals("user:p\u00e4ss", B64Code.decode(B64Code.encode("user:p\u00e4ss")));
    }

    @Test
    public void urlSafeCodeAvoidsPlusSlashAndPadding() {
        char[] encoded = UrlSafeB64Code.encode(BYTES);
        assertEquals("-__-AA", new String(encoded));
        assertArrayEquals(BYTES, UrlSafeB64Code.decode(encoded));
    }
}
