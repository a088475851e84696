package com.melsaro.opal.javaprobe.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProbePropertiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File etc;
    private File defaults;

    private void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private ProbeProperties probe() throws Exception {
        etc = folder.newFolder("etc");
        defaults = new File(etc, "defaults");
        defaults.mkdir();
        write(etc, "capture.properties", "sql.enabled=false\nheap.enabled=false\nevent_buffer.size=4000\n");
        return new ProbeProperties(etc);
    }

    @Test
    public void consistentProfilesPassEveryCheck() throws Exception {
        ProbeProperties probe = probe();
        write(defaults, "light.settings", "sql.enabled=false\nheap.enabled=false\n");
        write(defaults, "full.settings", "sql.enabled=true\nheap.enabled=true\n");
        List<String> messages = new ArrayList<String>();
        assertTrue(probe.validateSameSettingsNamesExistence(defaults, ".settings", messages));
        assertTrue(probe.validateSettingsTrend(defaults, ".settings", messages));
        assertTrue(probe.validateExcludedSettings(defaults, messages));
        assertEquals(0, messages.size());
    }

    @Test
    public void aSettingMissingFromOneProfileIsReported() throws Exception {
        ProbeProperties probe = probe();
        write(defaults, "light.settings", "sql.enabled=false\n");
        write(defaults, "full.settings", "sql.enabled=true\nheap.enabled=true\n");
        List<String> messages = new ArrayList<String>();
        assertFalse(probe.validateSameSettingsNamesExistence(defaults, ".settings", messages));
        assertEquals("\tlight.settings: heap.enabled", messages.get(1));
    }

    @Test
    public void aLargerProfileMustKeepWhatASmallerOneEnables() throws Exception {
        ProbeProperties probe = probe();
        write(defaults, "light.settings", "sql.enabled=true\nheap.enabled=false\ngc.enabled=false\n");
        write(defaults, "full.settings", "sql.enabled=false\nheap.enabled=true\ngc.enabled=true\n");
        write(defaults, "max.settings", "sql.enabled=true\nheap.enabled=true\ngc.enabled=true\n");
        List<String> messages = new ArrayList<String>();
        assertFalse(probe.validateSettingsTrend(defaults, ".settings", messages));
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).startsWith("\tsql.enabled: enabled in light.settings, disabled in full.settings"));
    }

    @Test
    public void aSettingTheProbeDoesNotHaveIsReported() throws Exception {
        ProbeProperties probe = probe();
        write(defaults, "light.settings", "sql.enabled=false\nsql.enabeld=true\n");
        List<String> messages = new ArrayList<String>();
        assertFalse(probe.validateExcludedSettings(defaults, messages));
        assertEquals("\tlight.settings: sql.enabeld", messages.get(1));
    }
}
