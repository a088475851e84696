package com.melsaro.diagnostics.common.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.util.ToolOutput;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Carries the answers of an old response file into the layout of a new template.
 */
public class MigrateJasmRspTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String TEMPLATE = "install.dir$$$$/opt/new\n"
            + "server.port$$$$2006\n"
            + "new.option$$$$on\n"
            + "empty.option\n";

    private File write(String name, String text) throws IOException {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).replace(System.lineSeparator(), "\n");
    }

    @Test
    public void rewritesTheOldFileInTheTemplateLayoutAndKeepsTheOriginal() throws Exception {
        String oldText = "server.port$$$$8080\ndropped.option$$$$x\ninstall.dir$$$$/opt/old\n";
        File old = write("setup.rsp", oldText);
        File template = write("template.rsp", TEMPLATE);

        MigrateJasmRsp.main(new String[] {old.getPath(), template.getPath()});

        assertEquals("install.dir$$$$/opt/old\nserver.port$$$$8080\nnew.option$$$$on\nempty.option\n", read(old));
        assertEquals(oldText, read(new File(old.getPath() + ".orig")));
    }

    @Test
    public void testModePrintsColonSyntaxAnswersAndLeavesTheFileAlone() throws Throwable {
        String oldText = "server.port::::8080\ninstall.dir::::/opt/old\n";
        File old = write("setup.rsp", oldText);
        File template = write("template.rsp", TEMPLATE);

        String out = ToolOutput.of(() -> MigrateJasmRsp.main(new String[] {"-t", old.getPath(), template.getPath()})).out;

        assertEquals("install.dir$$$$/opt/old\nserver.port$$$$8080\nnew.option$$$$on\nempty.option\n", out);
        assertEquals(oldText, read(old));
    }

    @Test
    public void aMissingTemplateLeavesTheOldFileAlone() throws Exception {
        String oldText = "server.port$$$$8080\ninstall.dir$$$$/opt/old\n";
        File old = write("setup.rsp", oldText);

        try {
            MigrateJasmRsp.main(new String[] {old.getPath(), new File(folder.getRoot(), "missing.rsp").getPath()});
            fail("a missing template must stop the migration");
        } catch (RuntimeException expected) {
        }
        assertEquals(oldText, read(old));
    }
}
