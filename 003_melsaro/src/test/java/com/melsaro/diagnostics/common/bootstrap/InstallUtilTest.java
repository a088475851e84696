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
