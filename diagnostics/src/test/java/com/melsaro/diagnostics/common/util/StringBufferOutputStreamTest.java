package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringBufferOutputStreamTest {

    @Test
    public void theTextIsKeptAfterClose() throws Exception {
        StringBufferOutputStream out = new StringBufferOutputStream("<a>");
        try (StringBufferOutputStream stream = out) {
            stream.writeUTF("b");
            stream.writeInt(7);
        }
        assertEquals("<a>b7", out.toString());
        assertEquals(5, out.size());
    }

    @Test
    public void bytesWrittenAsAStreamAreKeptAsText() throws Exception {
        StringBufferOutputStream out = new StringBufferOutputStream();
        out.write("ab".getBytes("US-ASCII"));
        assertEquals("ab", out.toString());
    }
}
