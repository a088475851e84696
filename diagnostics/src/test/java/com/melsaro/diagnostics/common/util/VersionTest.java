package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class VersionTest {

    private File dir;

    @After
    public void restoreDevelopmentVersion() throws IOException {
        if (dir != null) {
            File file = new File(dir, "restore.txt");
            write(file, "Development\n");
            Version.initVersionFromFile(file);
        }
    }

    /** The first non-empty line of version.txt is the version; major.minor is its first two parts. */
    @Test
    public void initVersionFromFileReadsFirstNonEmptyLine() throws IOException {
        dir = Files.createTempDirectory("version").toFile();
        File file = new File(dir, "version.txt");
        write(file, "\n  9.30.123.4  \nbuild 77\n");

        assertEquals("9.30.123.4", Version.initVersionFromFile(file));
        assertFalse(Version.isDevelopmentVersion());
        assertEquals("9.30", Version.getMajorMinorVersion());
    }

    /** Callers index four numbers: missing parts are 0 and a part's trailing letters are dropped. */
    @Test
    public void getVersionNumbersPadsAndTakesLeadingDigits() {
        assertArrayEquals(new int[] {9, 30, 0, 0}, Version.getVersionNumbers("9.30"));
        assertArrayEquals(new int[] {1, 4, 2, 5}, Version.getVersionNumbers("1.4.2_05b", "._", 4));
    }

    private static void write(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("ISO-8859-1"));
        } finally {
            out.close();
        }
    }
}
