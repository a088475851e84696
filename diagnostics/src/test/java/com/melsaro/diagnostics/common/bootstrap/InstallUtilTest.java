package com.melsaro.diagnostics.common.bootstrap;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertEquals;

public class InstallUtilTest {

    /**
     * A jar started with -javaagent is on no class path property: the install dir is found from
     * the jar that holds InstallUtil.
     */
    @Test
    public void installDirIsFoundFromTheJarHoldingInstallUtil() throws Exception {
        File home = Files.createTempDirectory("install").toFile().getCanonicalFile();
        File jar = new File(home, "lib/probe.jar");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            copyClass(out, InstallUtil.class.getName());
            copyClass(out, InstallUtil.class.getName() + "$1");
            copyClass(out, ServerId.class.getName());
        } finally {
            out.close();
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
        try {
            Class<?> installUtil = loader.loadClass(InstallUtil.class.getName());
            Method getInstallDir = installUtil.getMethod("getInstallDir", String.class);
            assertEquals(home, getInstallDir.invoke(null, "lib/probe.jar"));
        } finally {
            loader.close();
        }
    }

    /**
     * Started from the install dir with a relative class path (Java 17: no boot class path), as
     * `java -cp 'lib/*'` does, behind an application jar that holds InstallUtil too: the entries
     * have no folder above lib, and the install dir is found from the install's own jar holding
     * InstallUtil, not taken as null from the working directory.
     */
    @Test
    public void installDirIsFoundFromARelativeClassPathInTheInstallDir() throws Exception {
        File home = Files.createTempDirectory("install").toFile().getCanonicalFile();
        File application = new File(Files.createTempDirectory("application").toFile(), "diagnostics.jar");
        File jar = new File(home, "lib/probe.jar");
        jar.getParentFile().mkdirs();
        for (File copy : new File[] {jar, application}) {
            JarOutputStream out = new JarOutputStream(new FileOutputStream(copy));
            try {
                for (Class<?> c : new Class<?>[] {InstallUtil.class, ServerId.class, InstallUtilTest.class}) {
                    copyClass(out, c.getName());
                }
                copyClass(out, InstallUtil.class.getName() + "$1");
            } finally {
                out.close();
            }
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", application + File.pathSeparator + "lib/*",
                InstallUtilTest.class.getName(), "lib/probe.jar").directory(home).redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        assertEquals(home.getPath(), printed);
    }

    /** Prints the install dir found for the file named by the argument. */
    public static void main(String[] args) {
        System.out.print(InstallUtil.getInstallDir(args[0]));
    }

    private static void copyClass(JarOutputStream out, String className) throws IOException {
        String path = className.replace('.', '/') + ".class";
        out.putNextEntry(new JarEntry(path));
        InputStream in = InstallUtilTest.class.getClassLoader().getResourceAsStream(path);
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }
}
