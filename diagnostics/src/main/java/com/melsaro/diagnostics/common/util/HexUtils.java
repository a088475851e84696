package com.melsaro.diagnostics.common.util;

/**
 * Hex text for numbers.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * The value as unsigned lowercase hex without leading zeros: -1 gives "ffffffffffffffff" and 255
     * gives "ff".
     */
    public static char[] longToUnsignedHex(long value) {
        return Long.toHexString(value).toCharArray();
    }
}
