package com.melsaro.diagnostics.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class BigEndianFixedByteArrayDataOutputStreamTest {

    private static void writeSample(DataOutput out) throws IOException {
        out.writeShort(-2);
        out.writeInt(0x01020304);
        out.writeLong(-5L);
        out.writeUTF("caf\u00e9 \u20ac\u0000");
        out.writeChars("ok");
        out.writeDouble(1.5);
    }

    @Test
    public void writesTheLayoutDataInputReadsAndReadsItBackByIndex() throws IOException {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        writeSample(new DataOutputStream(expected));

        FixedByteArrayDataOutputStream stream = FixedByteArrayDataOutputStream.getStream(OurByteOrder.BIG_ENDIAN, 64);
        writeSample(stream);

        assertArrayEquals(expected.toByteArray(), Arrays.copyOf(stream.getByteArray(), stream.size()));
        assertEquals(0x01020304, stream.readIntAtIndex(2));
        assertEquals(-5L, stream.readLongAtIndex(6));
    }
}
