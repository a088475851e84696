package com.melsaro.diagnostics.common.util;

import java.io.UnsupportedEncodingException;
import java.util.zip.Adler32;

/**
 * When parsing a profile with ProfileReader, the checksum will also
 * provide a validation of the profile known as a checksum.
 */

public class ProfileChecksum {
    private Adler32 checksummer = new Adler32();

    /**
     * Returns the current checksum value
     * @return the current checksum value
     */
    public long getValue() {
        return(checksummer.getValue());
    }

    /**
     * Resets the checksum
     */
    public void reset() {
        checksummer.reset();
    }

    /*
        Updates the checksum with the UTF-8 bytes of the given string; null is ignored.
     */

    public void update(String data) {
        if(null == data) {
            return;
        }
        byte[] rawData = null;
        try {
            // Hashing fixed UTF-8 bytes keeps the value the same whatever the platform default
            // encoding is.
            rawData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            rawData = data.getBytes();
        }
        // Adler32 is order-sensitive, so the same strings in another order give a different value.
        checksummer.update(rawData);
    }

}
