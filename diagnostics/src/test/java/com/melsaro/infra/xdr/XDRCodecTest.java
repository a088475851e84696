package com.melsaro.infra.xdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaro.infra.drvtools.sample_t;
import com.melsaro.infra.xdr_utils.PropertyBag;
import com.melsaro.infra.xdr_utils.Variant;

import org.junit.Test;

public class XDRCodecTest {

    @Test
    public void intsAndStringsRoundTripInPaddedFourByteUnits() throws Exception {
        XDRMemOutputStream out = new XDRMemOutputStream();
        XDRint intCoder = new XDRint();
        XDRString stringCoder = new XDRString();
        intCoder.sencode(out, -2);
        stringCoder.sencode(out, "abcde");
        stringCoder.sencode(out, "");
        stringCoder.sencode(out, "wxyz");

        byte[] expected = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE,
            0, 0, 0, 5, 'a', 'b', 'c', 'd', 'e', 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 4, 'w', 'x', 'y', 'z'
        };
        assertArrayEquals(expected, out.getBytes());

        XDRMemInputStream in = new XDRMemInputStream(out.getBytes());
        assertEquals(-2, intCoder.sdecode(in));
        assertEquals("abcde", stringCoder.sdecode(in));
        assertEquals("", stringCoder.sdecode(in));
        assertEquals("wxyz", stringCoder.sdecode(in));
    }

    @Test
    public void decodingRefusesShortDataAndNegativeLengths() throws Exception {
        XDRString stringCoder = new XDRString();
        // a length of 5 with the five bytes but without the padding after them
        byte[] unpadded = {0, 0, 0, 5, 'a', 'b', 'c', 'd', 'e'};
        try {
            stringCoder.sdecode(new XDRMemInputStream(unpadded));
            fail("string without its padding decoded");
        } catch (XDRException expected) {
        }
        byte[] negative = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        try {
            stringCoder.sdecode(new XDRMemInputStream(negative));
            fail("negative string length decoded");
        } catch (XDRException expected) {
        }
        try {
            new XDRint().sdecode(new XDRMemInputStream(new byte[3]));
            fail("int decoded from three bytes");
        } catch (XDRException expected) {
        }
    }

    @Test
    public void sampleEncodesTypeThenPropertiesInOrderAsTypedUnions() throws Exception {
        PropertyBag bag = new PropertyBag();
        bag.set("id", new Variant().set_as_string("ff"));
        bag.set("time_stamp", new Variant().set_as_double(1.5));
        sample_t sample = new sample_t();
        sample.set_property_bag(bag);
        sample.set_type("opal/trans_t");

        XDRMemInputStream in = new XDRMemInputStream(sample.encode());
        XDRint intCoder = new XDRint();
        XDRString stringCoder = new XDRString();
        assertEquals("opal/trans_t", stringCoder.sdecode(in));
        assertEquals(2, intCoder.sdecode(in));
        assertEquals("id", stringCoder.sdecode(in));
        int stringType = intCoder.sdecode(in);
        assertEquals("ff", stringCoder.sdecode(in));
        assertEquals("time_stamp", stringCoder.sdecode(in));
        int doubleType = intCoder.sdecode(in);
        long bits = ((long) intCoder.sdecode(in) << 32) | (intCoder.sdecode(in) & 0xFFFFFFFFL);
        assertEquals(1.5, Double.longBitsToDouble(bits), 0.0);
        if (stringType == doubleType) {
            fail("string and double variants share the type code " + stringType);
        }
        try {
            in.read();
            fail("bytes left after the sample");
        } catch (XDRException expected) {
        }
    }
}
