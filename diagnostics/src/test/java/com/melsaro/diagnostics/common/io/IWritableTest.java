package com.melsaro.diagnostics.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class IWritableTest {

    private static IWritable.DataIn in(ByteArrayOutputStream bytes, long timeAdjustment) {
        return new IWritable.DataIn.Impl(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null,
                timeAdjustment);
    }

    @Test
    public void fieldsWrittenByDataOutReadBackThroughDataIn() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IWritable.DataOut out = new IWritable.DataOut.Impl(new DataOutputStream(bytes));
        out.writeCycloneVersion(1);
        out.writeAnyString("probe \u00e9", "name");
        out.writeAnyString(null, "none");
        out.writeArray(new byte[] {1, 2, 3}, "token");
        out.writeArray(null, "noToken");
        out.writeLong(123456789L, "startTime");
        out.writeInt(-7, "count");

        IWritable.DataIn in = in(bytes, 0L);
        assertEquals(IWritable.CURRENT_RELEASE, in.readAndCheckVersion(IWritable.class));
        assertEquals("probe \u00e9", in.readAnyString());
        assertNull(in.readAnyString());
        assertArrayEquals(new byte[] {1, 2, 3}, in.readArray());
        assertNull(in.readArray());
        assertEquals(123456789L, in.readMicrosecondTimestamp());
        assertEquals(-7, in.readInt());
    }

    @Test
    public void stringLongerThanAShortLengthKeepsAllItsBytes() throws IOException {
        char[] chars = new char[Short.MAX_VALUE + 10];
        Arrays.fill(chars, 'x');
        String longString = new String(chars);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new IWritable.DataOut.Impl(new DataOutputStream(bytes)).writeAnyString(longString, "sql");

        assertEquals(longString, in(bytes, 0L).readAnyString());
    }

    @Test
    public void cycloneTargetGetsTheClassVersionOthersTheRelease() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IWritable.DataOut cyclone = new IWritable.DataOut.Impl(new DataOutputStream(bytes)) {
            @Override
            public byte getTargetRelease() {
                return IWritable.CYCLONE_RELEASE;
            }
        };
        cyclone.writeCycloneVersion(3);
        cyclone.writeVersion();

        IWritable.DataIn in = in(bytes, 0L);
        assertEquals(3, in.readByte());
        assertEquals(IWritable.CYCLONE_RELEASE, in.readByte());
    }

    @Test
    public void versionsAboveTheCurrentReleaseAreRefusedAndOldOnesReadAsCyclone() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IWritable.DataOut out = new IWritable.DataOut.Impl(new DataOutputStream(bytes));
        out.writeVersion((byte) 2);
        out.writeVersion((byte) (IWritable.CURRENT_RELEASE + 1));

        IWritable.DataIn in = in(bytes, 0L);
        assertEquals(IWritable.CYCLONE_RELEASE, in.readAndCheckVersion(IWritable.class));
        try {
            in.readAndCheckVersion(IWritable.class);
            fail("a newer version was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("v" + (IWritable.CURRENT_RELEASE + 1)));
        }
    }

    @Test
    public void timestampsAreShiftedButMarkersAreNot() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IWritable.DataOut out = new IWritable.DataOut.Impl(new DataOutputStream(bytes));
        out.writeLong(1000L, "micros");
        out.writeLong(1000L, "millis");
        out.writeLong(0L, "unset");
        out.writeLong(Long.MAX_VALUE, "open");

        IWritable.DataIn in = in(bytes, 2500L);
        assertEquals(3500L, in.readMicrosecondTimestamp());
        assertEquals(1002L, in.readMillisecondTimestamp());
        assertEquals(0L, in.readMicrosecondTimestamp());
        assertEquals(Long.MAX_VALUE, in.readMillisecondTimestamp());
    }
}
