package com.melsaro.diagnostics.common.net.mediator;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class UnsyncLittleEndianDataOutputStreamTest {

    private static void writeSample(DataOutput out) throws IOException {
        out.writeInt(0x01020304);
        out.writeLong(-5L);
        out.writeFloat(2.5f);
        out.writeUTF("\u00e9t\u00e9");
    }

    @Test
    public void bigEndianStreamWritesWhatDataOutputStreamWrites() throws IOException {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        writeSample(new DataOutputStream(expected));
        ByteArrayOutputStream actual = new ByteArrayOutputStream();
        writeSample(new UnsyncBigEndianDataOutputStream(actual));

        assertArrayEquals(expected.toByteArray(), actual.toByteArray());
    }

    @Test
    public void littleEndianStreamReversesEveryMultiByteValueAndTheStringLength() throws IOException {
        ByteArrayOutputStream actual = new ByteArrayOutputStream();
        writeSample(new UnsyncLittleEndianDataOutputStream(actual));

        ByteBuffer expected = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        expected.putInt(0x01020304).putLong(-5L).putFloat(2.5f).putShort((short) 5);
        expected.put(new byte[] {(byte) 0xC3, (byte) 0xA9, 't', (byte) 0xC3, (byte) 0xA9});
        assertArrayEquals(Arrays.copyOf(expected.array(), expected.position()), actual.toByteArray());
    }
}
