package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The profile tool prints the value of each section/key pair given after the file name.
 */
public class ProfileReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsEachRequestedValueWithMacrosOfEarlierSectionsResolved() throws Throwable {
        File ini = folder.newFile("tool.ini");
        Files.write(ini.toPath(), ("; tool settings\n"
                + "[Server]\n"
                + "Host = \"diag.example\"\n"
                + "Port=2006\n"
                + "\n"
                + "[Client]\n"
                + "Url=${Server.Host}:${Server.Port}\n").getBytes(StandardCharsets.ISO_8859_1));

        String out = ToolOutput.of(() -> ProfileReader.main(new String[] {ini.getPath(), "Server", "Host", "Client", "URL", "Client", "Retries"})).out;

        assertEquals("[Server].Host: diag.example\n[Client].URL: diag.example:2006\n[Client].Retries: zaza\n", out);
    }
}
