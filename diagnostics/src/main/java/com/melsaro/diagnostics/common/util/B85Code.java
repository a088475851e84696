package com.melsaro.diagnostics.common.util;

/**
 * A class to convert byte[] to/from base85.
 */
public class B85Code {
    /**
     * Convert an array of bytes to base85.
     *
     * @param bytes the array of bytes to encode
     * @return the string representation of the array of bytes, encoded as base85.
     */
    public static String encode(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        int buffer = 0;
        int bufPos = 0;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension, so a byte such as -1 contributes 0xFF rather
            // than 0xFFFFFFFF when shifted.
            int preparedByte = bytes[j] & 0xFF;
            switch (bufPos) {
                case 0:
                    buffer |= preparedByte << 24;
                    break;
                case 1:
                    buffer |= preparedByte << 16;
                    break;
                case 2:
                    buffer |= preparedByte << 8;
                    break;
                case 3:
                    buffer |= preparedByte;
                    break;
            }
            // Each full group of four bytes is flushed as five characters and the accumulator is
            // reset for the next group.
            if (++bufPos > 3) {
                encode32(result, buffer, 5);
                buffer = 0;
                bufPos = 0;
            }
        }
        if (bufPos > 0) {
            // A trailing group of k bytes (1 to 3) emits k + 1 characters, with the unused low
            // bytes left zero. For example, 2 leftover bytes give 3 characters.
            encode32(result, buffer, bufPos + 1);
        }
        return result.toString();
    }


    /**
     * Encode a 4 byte int.
     *
     * @param buffer    the buffer.
     * @param fourBytes the int to be encoded into 5 bytes.
     * @param n         the number of output bytes to write.
     */
    private static void encode32(StringBuilder buffer, int fourBytes, int n) {
        // Only a full all-zero group collapses to 'z'. A zero partial group still writes n '!'
        // characters, because the decoder needs its length.
        if ((fourBytes == 0x00000000) && (n == 5)) {
            buffer.append('z');
        } else {
            // Widens to an unsigned long so that a negative int, such as 0xFFFFFFFF, still yields
            // non-negative digits. The largest value, 4294967295, fits in 85^5 = 4437053125.
            long value = fourBytes & 0xffffffffL;
            char[] chars = new char[5];
            chars[4] = (char) (value % 85 + '!');
            value = (value - (value % 85)) / 85;
            chars[3] = (char) (value % 85 + '!');
            value = (value - (value % 85)) / 85;
            chars[2] = (char) (value % 85 + '!');
            value = (value - (value % 85)) / 85;
            chars[1] = (char) (value % 85 + '!');
            value = (value - (value % 85)) / 85;
            chars[0] = (char) (value % 85 + '!');
            buffer.append(chars, 0, n);
        }
    }
    /**
     * Convert a base85 string to a byte[].
     *
     * @param string the base85 string to decode.
     */
    public static byte[] decode(String string) {
        int stringSize = string.length();
        int stringPos = 0;
        int bytePos = 0;
        // The output size is computed first so the decode loop can fill a fixed array; both
        // methods must use the same grouping rules.
        int n = calculateSize(string);
        byte[] result = new byte[n];

        char[] chars = new char[5];
        int nChars;
        while (stringPos < stringSize) {
            if (string.charAt(stringPos) == 'z') {
                chars[4] = '!';
                chars[3] = '!';
                chars[2] = '!';
                chars[1] = '!';
                chars[0] = '!';
                nChars = 5;
                stringPos++;
            } else {
                if ((stringPos + 5) <= stringSize) {
                    nChars = 5;
                } else {
                    nChars = stringSize - stringPos;
                }
                for (int j = 0; j < 5; j++) {
                    // Padding a short group with 'u' (digit 84) rounds the value up, so that
                    // truncating to nChars - 1 bytes recovers the original high bytes.
                    chars[j] = (j < nChars) ? string.charAt(stringPos + j) : 'u';
                }
                stringPos += nChars;
            }
            int value = 0;
            for (int j = 0; j < 5; j++) {
                int chunk = chars[j] - '!';
                // Rejects any character outside '!'..'u'; a 'z' inside a group is also rejected
                // here. The position reported is the end of the current group.
                if ((chunk < 0) || (chunk >= 85)) {
                    throw new IllegalArgumentException(
                            "Invalid base85 encoding at [" + stringPos + "]: " + string);
                }
                // This can overflow int for out-of-range groups such as "uuuuu"; only the top
                // nChars - 1 bytes are kept below.
                value = value * 85 + chunk;
            }
            // A partial group of k chars yields k - 1 bytes, taken from the most significant end.
            // A lone trailing character yields zero bytes.
            for (int j = 0; j < nChars - 1; j++) {
                result[bytePos++] = (byte) ((value >> (24 - 8 * j)) & 0xff);
            }
        }
        return result;
    }

    private static int calculateSize(String string) {
        int stringSize = string.length();
        int byteSize = 0;
        int stringPos = 0;
        while (stringPos < stringSize) {
            if (string.charAt(stringPos) == 'z') {
                byteSize += 4;
                stringPos++;
            } else if ((stringPos + 5) <= stringSize) {
                byteSize += 4;
                stringPos += 5;
            } else {
                // A trailing partial group of k chars decodes to k - 1 bytes.
                int partial = stringSize - stringPos;
                byteSize += partial - 1;
                stringPos += partial;
            }
        }
        return byteSize;
    }
}
