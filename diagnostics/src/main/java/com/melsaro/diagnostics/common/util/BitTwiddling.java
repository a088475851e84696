package com.melsaro.diagnostics.common.util;

import java.util.BitSet;

/**
 * This class contains various useful bit-twiddling methods.
 */
public class BitTwiddling {
    /**
     * Disallow default ctor.
     */
    private BitTwiddling() {
    }

    /**
     * Get the high 32-bits of a <B>long</B>.  This is a convenience method since <B>long</B> primitives under Java are signed.
     *
     * @param value the <B>long</B> to get the high integer from.
     * @return the high 32-bits of a <B>long</B> as an integer.
     */
    public static int getHighIntFromLong(long value) {
        // The unsigned shift keeps the top bits from sign-filling before the narrowing cast.
        return (int) ((value & 0xFFFFFFFF00000000L) >>> 32);
    }

    /**
     * Get the low 4-bytes of a long.  This is a convenience method since long primitives under Java are signed.
     *
     * @param value the <B>long</B> to get the low integer from.
     * @return the low 32-bits of a <B>long</B> as an integer.
     */
    public static int getLowIntFromLong(long value) {
        return (int) (value & 0x00000000FFFFFFFFL);
    }

    /**
     * Get a <B>long</B> from the high 32-bits and low 32-bits of two integers.  This function does the inverse of
     * <code>getHighIntFromLong()</code> and <code>getLowIntFromLong()</code>.
     *
     * @param high the high 32-bits to put in the high 32-bits of the returned long.
     * @param low  the low 32-bits to put in the low 32-bits of the returned long.
     * @return a long with the high 32-bits of the passed in <code>high</code> integer and the low 32-bits of the passed in
     *         <code>low</code> integer.
     */
    public static long getLongFromHighLowInts(int high, int low) {
        // Masking low stops its sign extension from overwriting the high half.
        return ((long) high << 32) | (low & 0x00000000FFFFFFFFL);
    }

    /**
     * Rotate an integer left.  This performs the same function as <code>Integer.rotateLeft()</code>.
     *
     * @param i        The value to rotate.
     * @param distance the number of bits to rotate the left shift
     * @return the input value rotated.
     */
    public static int rotateLeft(int i, int distance) {
        // A negative shift distance is taken mod 32 in Java, so -distance acts as 32 - distance.
        return (i << distance) | (i >>> -distance);
    }

    /**
     * Get a long from the specified <code>BitSet</code> at a given bit offset.  This function will take the next 64 bits of the
     * <code>BitSet</code> beginning at <code>bitOffset</code> and turn it into a long.
     *
     * @param bitset    the <code>BitSet</code> to read from.
     * @param bitOffset the offset in the <code>BitSet</code> of the 64 bits that will make up this long.
     * @return a long.
     */
    public static long getLong(BitSet bitset, int bitOffset) {
        long bits = 0;
        for (int i = 0; i < 64; i++) {
            // Bit offset + 0 maps to the most significant bit, mirroring setLong.
            bits |= (bitset.get(bitOffset + i) ? (1L << (63 - i)) : 0);
        }
        return bits;
    }

    /**
     * Store a 64-bit long in the bit set at a specified offset.
     *
     * @param bitSet    the <code>BitSet</code> in which to insert the long.
     * @param bitOffset the offset of the 64 bits in the <code>BitSet</code>.
     * @param bits      the long to store in the  <code>BitSet</code>.
     */
    public static void setLong(BitSet bitSet, int bitOffset, long bits) {
        for (int i = 0; i < 64; i++) {
            // Every one of the 64 bits is written, including zeros, so earlier contents in the
            // range are overwritten.
            bitSet.set(bitOffset + i, (0 != (bits & (1L << (63 - i)))));
        }
    }

    /**
     * Returns the number of zero bits following the lowest-order ("rightmost") one-bit in the two's complement binary
     * representation of the specified <code>long</code> value.  Returns 64 if the specified value has no one-bits in its
     * two's complement representation, in other words if it is equal to zero.
     *
     * @param i the value whose number of trailing zeros is to be computed.
     * @return the number of zero bits following the lowest-order ("rightmost") one-bit in the two's complement binary
     *         representation of the specified <code>long</code> value, or 64 if the value is equal to zero.
     */
    public static int numberOfTrailingZeros(long i) {
        int y;
        if (i == 0) return 64;
        // Binary search over halves: start at 63 and subtract the width of each non-empty low
        // part.
        int n = 63;
        y = (int) i;
        if (y != 0) {
            n = n - 32;
            y = y;
        } else
            y = (int) (i >>> 32);
        if ((y << 16) != 0) {
            n = n - 16;
            y = y << 16;
        }
        if ((y << 8) != 0) {
            n = n - 8;
            y = y << 8;
        }
        if ((y << 4) != 0) {
            n = n - 4;
            y = y << 4;
        }
        if ((y << 2) != 0) {
            n = n - 2;
            y = y << 2;
        }
        // The final step resolves the last two bits. For example, i = 8 gives y = 8, three shifts
        // succeed (n = 31 - 28 = 3... ) and the result is 3.
        return n - ((y << 1) >>> 31);
    }

    /**
     * Returns the number of one-bits in the two's complement representation of the specified <code>long</code> value.  This
     * function is sometimes referred to as the <i>population count</i>.
     *
     * @param i the value whose bits are to be counted
     * @return the number of one-bits in the two's complement representation of the specified <code>long</code> value.
     */
    public static int bitCount(long i) {
        // The SWAR popcount sums bit counts in 2-, 4- and then 8-bit fields. The later shifts
        // accumulate into the low byte, and the 0x7f mask keeps the total, at most 64.
        i = i - ((i >>> 1) & 0x5555555555555555L);
        i = (i & 0x3333333333333333L) + ((i >>> 2) & 0x3333333333333333L);
        i = (i + (i >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
        i = i + (i >>> 8);
        i = i + (i >>> 16);
        i = i + (i >>> 32);
        return (int) i & 0x7f;
    }

}
