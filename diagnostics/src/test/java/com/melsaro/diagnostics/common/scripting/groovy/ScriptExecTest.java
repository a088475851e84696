package com.melsaro.diagnostics.common.scripting.groovy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The script runner compiles a Groovy script file and runs it.
 */
public class ScriptExecTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsTheScriptFileGivenOnTheCommandLine() throws Exception {
        File result = new File(folder.getRoot(), "result.txt");
        File script = folder.newFile("sum.groovy");
        String path = result.getAbsolutePath().replace("\\", "/");
        Files.write(script.toPath(), ("def total = (1..4).sum()\n"
                + "new File('" + path + "').text = \"sum=${total}\"\n").getBytes(StandardCharsets.UTF_8));

        ScriptExec.main(new String[] {script.getAbsolutePath()});

        assertEquals("sum=10", new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
    }
}
