package com.melsaro.diagnostics.common.util;

/**
 * Fowler/Noll/Vo hashes.
 */
public final class FNVHash {

    private static final long FNV_64_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_64_PRIME = 0x100000001b3L;

    private FNVHash() {
    }

    /**
     * 64-bit FNV-1 hash over the strings in order. Each character is hashed as its two bytes, high
     * byte first, and a zero byte follows each string so that ["ab", "c"] and ["a", "bc"] differ. A
     * null string hashes as the empty string.
     */
    public static long fnv1_64(String[] values) {
        long hash = FNV_64_OFFSET_BASIS;
        for (String value : values) {
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    hash *= FNV_64_PRIME;
                    hash ^= (c >>> 8);
                    hash *= FNV_64_PRIME;
                    hash ^= (c & 0xff);
                }
            }
            hash *= FNV_64_PRIME;
        }
        return hash;
    }
}
