package com.melsaro.diagnostics.common.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applies an upgrade file to a new configuration folder from the old one.
 */
public class UpgradeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    @Test
    public void copiesAndMergesPropertiesFiles() throws Exception {
        File oldEtc = folder.newFolder("etc.old");
        File etc = folder.newFolder("etc");
        write(oldEtc, "users.properties", "admin=xyz,view,change\n");
        write(oldEtc, "server.properties", "jetty.port=9000\nremoved.key=gone\n");
        write(etc, "server.properties", "jetty.port=8080\nnew.key=fresh\n");
        File upgradeFile = write(folder.getRoot(), "upgrade.txt",
                "# carry the old settings over\n"
                + "copy users.properties users.properties\n"
                + "merge server.properties server.properties 10.0\n");

        new Upgrade(upgradeFile, oldEtc, etc).execute();

        assertEquals("xyz,view,change", load(new File(etc, "users.properties")).getProperty("admin"));
        Properties merged = load(new File(etc, "server.properties"));
        assertEquals("9000", merged.getProperty("jetty.port"));
        assertEquals("fresh", merged.getProperty("new.key"));
        assertEquals(null, merged.getProperty("removed.key"));
        String text = new String(Files.readAllBytes(new File(etc, "server.properties").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("## Deprecated Properties as of version 10.0"));
        assertTrue(text, text.contains("##removed.key=gone"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownCommandIsRejected() throws Exception {
        UpgradeCommandFactory.create("move a b", folder.getRoot(), folder.getRoot());
    }
}
