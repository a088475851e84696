package com.melsaro.diagnostics.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.util.DiagProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mercury.picocontainer.Startable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ModuleLoaderSingletonFactoryTest {

    /** a module as a modules file names it: gets its properties by constructor */
    public static class SampleModule extends AbstractModule {
        static final List<String> calls = new ArrayList<String>();

        private final DiagProperties properties;

        public SampleModule(DiagProperties properties) {
            this.properties = properties;
        }

        public void initialize() {
            calls.add("initialize " + properties.getProperty("greeting", null));
            super.initialize();
        }

        public void postInitialize() {
            calls.add("postInitialize " + getModuleProperty("greeting", null));
        }
    }

    /** a started object of the module, built with the module's properties */
    public static class Worker extends AbstractModuleObject implements Startable {
        private final DiagProperties properties;

        public Worker(DiagProperties properties) {
            this.properties = properties;
        }

        public void initialize(IModule module) {
            SampleModule.calls.add("initialize worker of " + module.getName());
            super.initialize(module);
        }

        public void start() {
            SampleModule.calls.add("start " + properties.getProperty("greeting", null));
        }

        public void stop() {
        }
    }

    /** a module whose constructor fails */
    public static class BrokenModule extends AbstractModule {
        public BrokenModule() {
            throw new IllegalStateException("broken");
        }
    }

    private File installDir;

    private String oldInstallDir;

    @Before
    public void writeInstallDir() throws IOException {
        installDir = Files.createTempDirectory("install").toFile();
        write(new File(installDir, "lib/modules.properties"),
                "init.module.names=sample\n"
                + "sample.class.name=" + SampleModule.class.getName() + "\n"
                + "sample.properties=sample.properties\n"
                + "sample.object.names=worker\n"
                + "sample/worker.class.name=" + Worker.class.getName() + "\n");
        File etc = new File(installDir, InstallUtil.getConfigDirName());
        write(new File(etc, "sample.properties"), "greeting=hello\n");
        write(new File(etc, "common.properties"), "");
        oldInstallDir = System.setProperty("mic.install.dir", installDir.getPath());
        SampleModule.calls.clear();
    }

    @After
    public void restore() {
        if (oldInstallDir == null) {
            System.clearProperty("mic.install.dir");
        } else {
            System.setProperty("mic.install.dir", oldInstallDir);
        }
    }

    @Test
    public void loadsModulesFileInitializesAndStartsWithModuleProperties() {
        ModuleLoader loader = new ModuleLoaderSingletonFactory("test", "lib/modules.properties").getModuleLoader();

        assertEquals(installDir, loader.getInstallDir());
        IModule module = loader.getModule("sample");
        assertTrue(module instanceof SampleModule);
        assertTrue(module.isInitialized());
        assertEquals("sample", module.getName());
        assertSame(loader, module.getModuleLoader());
        List<String> expected = new ArrayList<String>();
        expected.add("initialize hello");
        expected.add("initialize worker of sample");
        expected.add("postInitialize hello");
        expected.add("start hello");
        assertEquals(expected, SampleModule.calls);
    }

    @Test
    public void aModuleThatFailsToConstructDoesNotStopTheOthers() throws IOException {
        write(new File(installDir, "lib/modules.properties"),
                "init.module.names=broken,sample\n"
                + "broken.class.name=" + BrokenModule.class.getName() + "\n"
                + "sample.class.name=" + SampleModule.class.getName() + "\n"
                + "sample.properties=sample.properties\n"
                + "sample.object.names=worker\n"
                + "sample/worker.class.name=" + Worker.class.getName() + "\n");

        ModuleLoader loader = new ModuleLoaderSingletonFactory("test", "lib/modules.properties").getModuleLoader();

        assertTrue(loader.getModule("sample").isInitialized());
        assertTrue(SampleModule.calls.contains("start hello"));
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
