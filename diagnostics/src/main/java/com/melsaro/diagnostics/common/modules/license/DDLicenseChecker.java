/*
 * Checks that a license file begins with the expected key version. isValidLicense opens the file
 * and passes the stream to decrypt_license, which reads the first two bytes, decodes them with
 * decrypt using a fixed seed, and compares the resulting short with LICENSE_KEY_VERSION. Any I/O
 * error is logged with a numbered error code and counts as an invalid license.
 */
package com.melsaro.diagnostics.common.modules.license;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DDLicenseChecker {

    private static final String LOGGING_CATEGORY = "com.melsaro.opal.capture.util";

    private static int LICENSE_KEY_VERSION = 2;
    private static int LICENSE_KEY_VERSION_OFFSET = 0;
    private static int LICENSE_KEY_VERSION_SIZE = 2;

    private static byte LICENSE_KEY_SEED = 0xB;

    public static final String LICENSE_KEY = "license.key";

    /**
     * The server index is concatenated into the directory name, so an index of 3 yields
     * "/etc3/license.key".
     */
    public static final String LICENSE_KEY_PATH = "/etc" + ServerId.getServerIndex() + "/" + LICENSE_KEY;

    public DDLicenseChecker() {
    }

    public boolean isValidLicense(File licenseFile) {
        boolean result = false;
        // A null or missing file returns false without any read or log entry.
        if (licenseFile != null && licenseFile.exists()) {
            try (FileInputStream fis = new FileInputStream(licenseFile)) {
                result = decrypt_license(fis);
            } catch (IOException ioe) {
                LoggerManager.warning(LOGGING_CATEGORY, "Error code 1: " + ioe);
                result = false;
            }
        }

        return result;
    }

    private boolean decrypt_license(FileInputStream fis) {
        boolean result = false;
        DataInputStream dis;
        short r;
        try {
            byte[] buf = new byte[LICENSE_KEY_VERSION_SIZE];
            // Only these two bytes of the file are read; the rest of the file is never examined.
            fis.read(buf, LICENSE_KEY_VERSION_OFFSET, LICENSE_KEY_VERSION_SIZE);
            byte[] resultBytes = decrypt(buf, LICENSE_KEY_VERSION_SIZE, LICENSE_KEY_SEED);
            ByteArrayInputStream bais = new ByteArrayInputStream(resultBytes);
            dis = new DataInputStream(bais);
            // readShort is big-endian, so the first decoded byte becomes the high byte of the
            // version.
            r = ((dis.readShort()));
            if (r == LICENSE_KEY_VERSION) {
                result = true;
            } else {
                result = false;
            }
        } catch (IOException ioe) {
            LoggerManager.warning(LOGGING_CATEGORY, "Error code 2: " + ioe);
            result = false;
        }

        return result;
    }

    private byte[] decrypt(byte bytes[], int len, byte seed) {
        // Chained XOR: each byte is XORed with the previous decoded byte,
        // starting with the seed; the input array is left unchanged
        byte lastByte = seed;
        byte[] result = new byte[len];
        int i;
        byte pCurByte;
        for (i = 0; i < len; i = i + 1) {
            // The cast is needed because XOR on bytes yields an int.
            pCurByte = (byte) (bytes[i] ^ lastByte);
            // Each decoded byte keys the next one, so for input bytes a and b the output is d0 = a
            // ^ seed and d1 = b ^ d0.
            lastByte = pCurByte;
            result[i] = pCurByte;
        }
        return result;
    }
}
