package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class DiagPropertiesTest {

    @After
    public void clearOverrides() {
        System.clearProperty("overrides");
    }

    /**
     * A key in the overrides file wins over the same key in the principal file, but saving writes
     * the principal file's own value back.
     */
    @Test
    public void overridesFileTakesPrecedenceButIsNotSaved() throws IOException {
        File dir = Files.createTempDirectory("props").toFile();
        File principal = new File(dir, "sample.properties");
        write(principal, "port=8080\nhost=local\n");
        File overrides = new File(dir, "test.settings");
        write(overrides, "port=9090\n");
        System.setProperty("overrides", overrides.getPath());

        DiagProperties properties = new DiagProperties(principal);
        properties.load();
        assertEquals(9090, properties.getProperty("port", 0));
        assertEquals("local", properties.getProperty("host", null));

        properties.setProperty("host", "remote");
        properties.save();
        Properties saved = new Properties();
        InputStream in = new FileInputStream(principal);
        try {
            saved.load(in);
        } finally {
            in.close();
        }
        assertEquals("8080", saved.getProperty("port"));
        assertEquals("remote", saved.getProperty("host"));
    }

    /**
     * The fixed "T" date pattern reads its hour on the 24-hour clock, so 12 is noon.
     */
    @Test
    public void timestampHourTwelveIsNoon() {
        Properties props = new Properties();
        props.setProperty("start", "T2020010212:30");
        assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 2, 12, 30).getTimeInMillis(),
                new PropertiesUtil(props).getTimestampProperty("start", 0L));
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
