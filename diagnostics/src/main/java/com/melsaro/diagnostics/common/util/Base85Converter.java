package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Converts numbers and byte arrays to and from a base85 string representation.
 */
public class Base85Converter {

    public static final int BASE = 85;
    /**
     * Digits are offset from '*', so digit 0 is '*' and digit 84 is '~'. This alphabet differs
     * from B85Code, so the two formats are not interchangeable.
     */
    public static final int ZERO_CHAR = '*';
    public static final String CORRELATION_PREFIX = "XX";
    public static final String HOMOGENEOUS_PREFIX = "HH";

    /**
     * Convert a long value to a base85 string representation.  This base85 string can be
     * converted back into a long by calling <code>base85ToLong()</code>
     *
     * @param number a long representing the base85 string.
     * @return a String containing the base85 representation of the passed in number.
     */
    public static String longToBase85(long number) {
        int highInt = BitTwiddling.getHighIntFromLong(number);
        int lowInt = BitTwiddling.getLowIntFromLong(number);
        // Always 10 characters: two fixed-width 5-char groups, high int first. base85ToLong relies
        // on exactly that length.
        return intToBase85(highInt) + intToBase85(lowInt);
    }

    /**
     * Convert an int value to a base85 string representation.  This base85 string can be
     * converted back into an int by calling <code>base85ToInt()</code>
     *
     * @param number an int representing the base85 string.
     * @return a String containing the base85 representation of the passed in number.
     */
    public static String intToBase85(int number) {
        long unsignedInt = number & 0x00000000FFFFFFFFL;
        // Five digits cover every unsigned 32-bit value, since 85^5 = 4437053125 > 2^32 - 1.
        return toBase85(unsignedInt, 5);
    }

    /**
     * Convert a short value to a base85 string representation.  This base85 string can be
     * converted back into a short by calling <code>base85ToShort()</code>
     *
     * @param number a short representing the base85 string.
     * @return a String containing the base85 representation of the passed in number.
     */
    public static String shortToBase85(short number) {
        long unsignedShort = number & 0x0000FFFFL;
        // Three digits cover 0..65535, since 85^3 = 614125.
        return toBase85(unsignedShort, 3);
    }

    /**
     * Convert a byte value to a base85 string representation.  This base85 string can be
     * converted back into a byte by calling <code>base85ToByte()</code>
     *
     * @param number a byte representing the base85 string.
     * @return a String containing the base85 representation of the passed in number.
     */
    public static String byteToBase85(byte number) {
        long unsignedShort = number & 0x000000FFL;
        // Two digits cover 0..255, since 85^2 = 7225.
        return toBase85(unsignedShort, 2);
    }

    /**
     * Convert an array of bytes to a base85 string representation.
     *
     * @param bytes a byte[] of even length, e.g. a correlation ID.
     * @return a String containing the base85 representation of the passed in bytes.
     */
    public static String bytesToBase85(byte[] bytes) {
        // Odd lengths are refused. As a result the trailing-byte loop below never runs, and the
        // output length is always a multiple of 5, plus 3 when length % 4 == 2.
        if (bytes.length % 2 == 1) {
            throw new IllegalArgumentException("Base 85 conversion is only allowed for byte arrays " +
                    "of even length. Length of byte array is [" + bytes.length + "]");
        }
        StringBuffer buffer = new StringBuffer();
        int index = 0;
        int totalBytes = bytes.length;
        int numInts = totalBytes / 4;
        for (int i = 0; i < numInts; i++) {
            long tempLong = 0;
            for (int j = 0; j < 4; j++) {
                tempLong <<= 8;
                tempLong |= bytes[index++] & 0xff;
            }
            buffer.append(toBase85(tempLong, 5));
        }
        // At most one 3-char short group follows the int groups. For example, 6 bytes give 5 + 3 =
        // 8 characters.
        int nonIntBytes = totalBytes % 4;
        int numShorts = nonIntBytes / 2;
        for (int i = 0; i < numShorts; i++) {
            long tempLong = 0;
            for (int j = 0; j < 2; j++) {
                tempLong <<= 8;
                tempLong |= bytes[index++] & 0xff;
            }
            buffer.append(toBase85(tempLong, 3));
        }
        int nonShortBytes = nonIntBytes % 2;
        for (int i = 0; i < nonShortBytes; i++) {
            long tempLong = bytes[index++] & 0xff;
            buffer.append(toBase85(tempLong, 2));
        }
        return buffer.toString();
    }

    /**
     * Convert a base85 string that was generated by a call to <code>longToBase85()</code>
     * back to a long value.
     *
     * @param base85Long a base85 String representation of a long value.
     * @return the long value corresponding to this base85 String.
     */
    public static long base85ToLong(String base85Long) {
        // Length is checked up front so substring cannot throw on short input; the characters
        // themselves are not validated.
        if (base85Long.length() != 10) {
            throw new RuntimeException("The string [" + base85Long + "] must be of length 10 and " +
                    "have been created by longToBase85()");
        }
        int highInt = base85ToInt(base85Long.substring(0, 5));
        int lowInt = base85ToInt(base85Long.substring(5));
        return BitTwiddling.getLongFromHighLowInts(highInt, lowInt);
    }

    /**
     * Convert a base85 string that was generated by a call to <code>intToBase85()</code>
     * back to an int value.
     *
     * @param base85Int a base85 String representation of an int value.
     * @return the int value corresponding to this base85 String.
     */
    public static int base85ToInt(String base85Int) {
        if (base85Int.length() != 5) {
            throw new RuntimeException("The string [" + base85Int + "] must be of length 5 and " +
                    "have been created by intToBase85()");
        }
        // Keeping only the low 32 bits reinterprets values above Integer.MAX_VALUE as negative
        // ints, undoing the unsigned widening in intToBase85.
        return BitTwiddling.getLowIntFromLong(fromBase85(base85Int));
    }

    /**
     * Convert a base85 string that was generated by a call to <code>shortToBase85()</code>
     * back to a short value.
     *
     * @param base85Short a base85 String representation of a short value.
     * @return the short value corresponding to this base85 String.
     */
    public static short base85ToShort(String base85Short) {
        if (base85Short.length() != 3) {
            throw new RuntimeException("The string [" + base85Short + "] must be of length 3 and " +
                    "have been created by shortToBase85()");
        }
        return (short) (fromBase85(base85Short) & 0x0000FFFFL);
    }

    /**
     * Convert a base85 string that was generated by a call to <code>byteToBase85()</code>
     * back to a byte value.
     *
     * @param base85Byte a base85 String representation of a byte value.
     * @return the byte value corresponding to this base85 String.
     */
    public static byte base85ToByte(String base85Byte) {
        if (base85Byte.length() != 2) {
            throw new RuntimeException("The string [" + base85Byte + "] must be of length 2 and " +
                    "have been created by byteToBase85()");
        }
        return (byte) (fromBase85(base85Byte) & 0x000000FFL);
    }

    /**
     * Convert a base85 string that was generated by a call to <code>bytesToBase85()</code>
     * back to an array of bytes.
     *
     * @param base85Bytes a base85 String representation of an array of byte values.
     * @return the array of bytes corresponding to this base85 String.
     */
    public static byte[] base85ToBytes(String base85Bytes) {
        int nonIntChars = base85Bytes.length() % 5;
        // Only whole 5-char int groups plus an optional 3-char short group are valid, matching
        // what bytesToBase85 produces.
        if (nonIntChars != 0 && nonIntChars != 3) {
            throw new IllegalArgumentException("The string [" + base85Bytes + "] can not be properly converted. " +
                    "Make sure it was created using bytesToBase85().");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        int index = 0;
        try {
            int totalchars = base85Bytes.length();
            int numInts = totalchars / 5;
            for (int i = 0; i < numInts; i++) {
                // DataOutputStream writes big-endian, matching the high-byte-first packing in
                // bytesToBase85.
                data.writeInt(base85ToInt(base85Bytes.substring(index, index + 5)));
                index += 5;
            }
            if (nonIntChars == 3) {
                data.writeShort(base85ToShort(base85Bytes.substring(index)));
            }
        } catch (IOException ioe) {
            // should not ever happen since output stream is memory based.
        }
        return out.toByteArray();
    }

    /**
     * Extract the correlation token from a RFC correlation ID or null if the string is not a
     * correlation ID.
     *
     * @param correlationString the correlation ID string from which to extract the correlation ID token.
     * @return a byte[] representing the correlation token or null if not set.
     */
    public static byte[] getCorrelationToken(String correlationString) {
        if (correlationString.indexOf(CORRELATION_PREFIX) != 0) {
            return null;
        }
        // The 12 characters skipped are the 2-char prefix plus the 10-char timestamp written by
        // createCorrelationString; the rest is the correlation bytes.
        return base85ToBytes(correlationString.substring(12));
    }

    /**
     * @param homogeneousTID - homogeneous transaction id
     * @return true if it is homogeneous transaction id
     */
    public static boolean isHomogeneousTID(String homogeneousTID) {
        // Matches only when the prefix sits at index 0; a null argument throws.
        if (homogeneousTID.indexOf(HOMOGENEOUS_PREFIX) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Convert a long value to a base85 string representation of a given length, padded
     * with leading zero characters.
     *
     * @param number a long representing either data or a token.
     * @param length the length of the returned base85 string.
     * @return a String containing the base85 representation of the passed in <code>number</code>.
     */
    private static String toBase85(long number, int length) {
        char[] buffer = new char[length];
        int index = length - 1;
        long remainder = number;
        // Digits are written from the right. If the value needs more than length digits, index
        // goes negative and the array write throws.
        while (remainder >= BASE) {
            int digit = (int) (remainder % BASE);
            remainder /= BASE;
            buffer[index--] = (char) (digit + ZERO_CHAR);
        }
        buffer[index--] = (char) (remainder + ZERO_CHAR);
        // index now points at the last unfilled slot, so the loop below pads index + 1 leading
        // zero characters.
        int unpaddedLength = index;
        for (int i = 0; i <= unpaddedLength; i++) {
            buffer[index--] = (char) ZERO_CHAR;
        }
        return new String(buffer);
    }

    /**
     * Convert a base85 string to a long.  This base85 string MUST have been created using
     * <code>toBase85()</code>
     *
     * @param base85 the base85 string to convert to long.
     * @return the long value corresponding to this base85 value.
     */
    private static long fromBase85(String base85) {
        long result = 0;
        int i;
        // Horner evaluation: each step multiplies by 85 after adding the next digit. The final
        // digit is added outside the loop without a multiply.
        for (i = 0; i < base85.length() - 1; i++) {
            result = BASE * (result + (base85.charAt(i) - ZERO_CHAR));
        }
        result += base85.charAt(i) - ZERO_CHAR;
        return result;
    }

    public static String createHomogeneousString(byte[] probeId, String rfcName) {
        // The id is the identity hash of the interned name, so it matches across calls within one
        // JVM but not across JVM runs.
        int rfcID = System.identityHashCode(rfcName.intern());
        // The total must be 32 characters: 2 prefix + 5 id + 10 underscores leaves 15 for the
        // probe id, i.e. 8 bytes (5 + 5 + 5 would need 12 bytes; 8 bytes give 5 + 5 = 10, so 2 +
        // 10 + 5 + 10 = 27 is refused). Any other length returns null.
        String homogeneousTID = new String(HOMOGENEOUS_PREFIX + Base85Converter.bytesToBase85(probeId) +
                Base85Converter.intToBase85(rfcID) + "__________");
        if (homogeneousTID.length() != 32) {
            // The logger is rate-limited to one report per 10 minutes, so repeated bad inputs do
            // not flood the log.
            Logger logger = InfrequentLogger.getInfrequentLogger(Loggers.COMMON,
                    "UNEXPECTED_SAP_TID_LENGTH", null, 10 * 60 * 1000L);
            logger.severe("SAP TID of length " + homogeneousTID.length() + " should be 32 instead. " +
                    "No RFC unique data will be available from the R/3 side");
            return null;
        }
        return homogeneousTID;
    }

    public static String createCorrelationString(long timestamp, byte[] correlationColor) {
        String tidString = new String(CORRELATION_PREFIX +
                Base85Converter.longToBase85(timestamp) + Base85Converter.bytesToBase85(correlationColor));
        if (tidString.length() != 32) {
            Logger logger = InfrequentLogger.getInfrequentLogger(Loggers.COMMON,
                    "UNEXPECTED_SAP_TID_LENGTH", null, 10 * 60 * 1000L);
            logger.severe("SAP TID of length " + tidString.length() + " should be 32 instead. " +
                    "No RFC unique data will be available from the R/3 side");
            return null;
        }
        return tidString;
    }

}
