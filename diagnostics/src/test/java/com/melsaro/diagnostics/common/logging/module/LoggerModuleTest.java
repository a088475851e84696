package com.melsaro.diagnostics.common.logging.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerModuleTest {

    private File installDir;

    private String oldInstallDir;

    private PrintStream out;

    private PrintStream err;

    @Before
    public void writeInstallDir() throws IOException {
        installDir = Files.createTempDirectory("install").toFile();
        write(new File(installDir, "lib/modules.properties"),
                "init.module.names=logging\n"
                + "logging.class.name=" + LoggerModule.class.getName() + "\n"
                + "logging.properties=logging.properties\n");
        File etc = new File(installDir, InstallUtil.getConfigDirName());
        write(new File(etc, "logging.properties"),
                "FileLogger.file=log/test.log\nFileLogger.lowest_logging_level=INFO\n");
        write(new File(etc, "common.properties"), "");
        oldInstallDir = System.setProperty("mic.install.dir", installDir.getPath());
        out = System.out;
        err = System.err;
    }

    @After
    public void restore() {
        System.setOut(out);
        System.setErr(err);
        LoggerManager.installLogFactory(new DefaultLogFactory());
        if (oldInstallDir == null) {
            System.clearProperty("mic.install.dir");
        } else {
            System.setProperty("mic.install.dir", oldInstallDir);
        }
    }

    /**
     * The logger module named in the modules file installs the default file logger: loggers and
     * standard output then write to the log file under the install dir, down to the configured
     * level.
     */
    @Test
    public void logsToFileUnderInstallDirFromModulesFile() throws IOException {
        ModuleLoader loader = new ModuleLoaderSingletonFactory("test", "lib/modules.properties").getModuleLoader();
        loader.getModule("logging");

        LoggerManager.getLogger("sample").info("info message");
        LoggerManager.getLogger("sample").debug("debug message");
        System.out.println("printed line");

        String log = new String(Files.readAllBytes(new File(installDir, "log/test.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("INFO sample - info message"));
        assertTrue(log, log.contains("INFO server_out - printed line"));
        assertFalse(log, log.contains("debug message"));
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("ISO-8859-1"));
        } finally {
            out.close();
        }
    }
}
