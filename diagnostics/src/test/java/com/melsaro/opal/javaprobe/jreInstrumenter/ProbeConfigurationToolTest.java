package com.melsaro.opal.javaprobe.jreInstrumenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JRE instrumenter run as shipped: <home>/classes (holding jreinstrumenter.properties) on its
 * class path, so the probe home is <home>. The JVM directory is made here: a jre/bin/java that
 * starts this machine's java, and a Java 8 style jre/lib/rt.jar holding java.lang.ClassLoader.
 */
public class ProbeConfigurationToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File home;
    private File jvm;

    @Before
    public void makeHomeAndJvm() throws Exception {
        home = folder.newFolder("probe");
        new File(home, "log").mkdirs();
        File classes = new File(home, "classes");
        classes.mkdirs();
        Files.write(new File(classes, "jreinstrumenter.properties").toPath(), "# probe.home is the parent of classes/\n".getBytes(StandardCharsets.ISO_8859_1));

        jvm = folder.newFolder("jdk");
        File java = new File(jvm, "jre/bin/java");
        java.getParentFile().mkdirs();
        Files.write(java.toPath(), ("#!/bin/sh\nexec \"" + new File(System.getProperty("java.home"), "bin/java").getAbsolutePath() + "\" \"$@\"\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        java.setExecutable(true);
        File rtJar = new File(jvm, "jre/lib/rt.jar");
        rtJar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(Files.newOutputStream(rtJar.toPath()));
        out.putNextEntry(new JarEntry("java/lang/ClassLoader.class"));
        InputStream in = Object.class.getResourceAsStream("/java/lang/ClassLoader.class");
        out.write(in.readAllBytes());
        in.close();
        out.close();
    }

    /** Starts the tool; its output goes to the file output. */
    private Process start(File output, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File(home, "classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
                ProbeConfigurationTool.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    private String run(String... args) throws Exception {
        File log = folder.newFile();
        Process process = start(log, args);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(output, 0, process.exitValue());
        return output;
    }

    private static boolean hasMarkers(File classFile) throws Exception {
        String bytes = new String(Files.readAllBytes(classFile.toPath()), StandardCharsets.ISO_8859_1);
        return bytes.contains("merc_defineClass") && bytes.contains("merc_loadClass");
    }

    @Test
    public void instrumentsListsAndBootPatchesAJvmDirectory() throws Exception {
        File jre = new File(jvm, "jre");

        String instrumented = run("-i", jvm.getAbsolutePath());
        assertTrue(instrumented, instrumented.contains("\"-javaagent:" + home.getAbsolutePath() + "/lib/probeagent.jar\""));
        assertTrue(instrumented, instrumented.contains("(" + jre.getAbsolutePath() + ")"));
        // classes/<vendor>/<version> of the JVM that ran jre/bin/java
        File[] vendors = new File(home, "classes").listFiles(File::isDirectory);
        assertEquals(1, vendors.length);
        File vendorDir = new File(vendors[0], System.getProperty("java.version"));
        assertTrue(hasMarkers(new File(vendorDir, "java/lang/ClassLoader.class")));
        Properties details = new Properties();
        InputStream in = new FileInputStream(new File(vendorDir, "details.properties"));
        details.load(in);
        in.close();
        assertEquals(jre.getAbsolutePath(), details.getProperty("location"));
        assertEquals(System.getProperty("java.version"), details.getProperty("version"));

        // the JVM is remembered in log/jreinstrumenter.persist for the next run
        assertTrue(new File(home, "log/jreinstrumenter.persist").isFile());
        String listed = run("-l");
        assertTrue(listed, listed.contains("(" + jre.getAbsolutePath() + ")"));

        run("-b", jvm.getAbsolutePath());
        assertTrue(hasMarkers(new File(home, "classes/boot/java/lang/ClassLoader.class")));
        assertTrue(new File(home, "classes/boot/details.properties").isFile());
    }

    @Test
    public void withoutArgumentsTheSwingPanelOpens() throws Exception {
        Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
        File log = folder.newFile();
        Process process = start(log);
        try {
            // a headless or failed start prints the usage and ends; the window keeps the tool running
            assertFalse(process.waitFor(8, TimeUnit.SECONDS));
        } finally {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(output, output.contains("Usage"));
        assertFalse(output, output.contains("Exception"));
    }
}
