package com.melsaro.opal.javaprobe.utilitiesV5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupUtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The setup edits etc files in place: comments and other settings stay, the backup keeps the old file. */
    @Test
    public void editsAPropertyFileKeepingItsOtherLines() throws Exception {
        File etc = folder.newFolder("etc");
        File file = new File(etc, "agent-a.properties");
        Files.write(file.toPath(), "# identity\nagent.name=ProbeName\nproxy.port = 8080\n".getBytes(StandardCharsets.ISO_8859_1));
        String dir = etc.getPath() + File.separator;

        assertEquals("ProbeName", SetupUtilities.getProperty(dir, file.getName(), "agent.name", null));
        SetupUtilities.modifyLoadedPropertyFileText(file.getName(), "agent.name", "host_1");
        SetupUtilities.modifyLoadedPropertyFileText(file.getName(), "log.dir", "C:\\agent\\log");
        assertEquals("host_1", SetupUtilities.getProperty(dir, file.getName(), "agent.name", null));

        SetupUtilities.writeModifiedPropertyFileText(true, file.getName());

        String lf = System.getProperty("line.separator");
        assertEquals("# identity" + lf + "agent.name=host_1" + lf + "proxy.port = 8080" + lf + "log.dir=C:\\\\agent\\\\log" + lf, read(file));
        assertEquals("# identity\nagent.name=ProbeName\nproxy.port = 8080\n", read(new File(etc, file.getName() + ".bck")));
        java.util.Properties written = new java.util.Properties();
        written.load(Files.newInputStream(file.toPath()));
        assertEquals("C:\\agent\\log", written.getProperty("log.dir"));
    }

    @Test
    public void replacesAValueThatContinuesOverSeveralLines() throws Exception {
        File etc = folder.newFolder("etc2");
        File file = new File(etc, "agent-b.properties");
        Files.write(file.toPath(), "list=a,\\\n  b,\\\n  c\nnext=1\n".getBytes(StandardCharsets.ISO_8859_1));
        SetupUtilities.loadPropertyFile(etc.getPath(), file.getName());

        SetupUtilities.modifyLoadedPropertyFileText(file.getName(), "list", "x");
        SetupUtilities.writeModifiedPropertyFileText(false, file.getName());

        String lf = System.getProperty("line.separator");
        assertEquals("list=x" + lf + "next=1" + lf, read(file));
    }

    @Test
    public void refusesToEditAFileThatWasNotLoaded() throws Exception {
        try {
            SetupUtilities.modifyLoadedPropertyFileText("never-loaded.properties", "a", "b");
            fail("edited a file that was never loaded");
        } catch (IllegalStateException expected) {
        }
        // writing it back is a no-op
        SetupUtilities.writeModifiedPropertyFileText(true, "never-loaded.properties");
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void readingAMissingFileFails() throws Exception {
        SetupUtilities.getProperty(folder.getRoot().getPath(), "absent.properties", "a", "default");
    }

    @Test
    public void portsAreOneTo65535() {
        assertTrue(SetupUtilities.isValidPort("1"));
        assertTrue(SetupUtilities.isValidPort(" 65535 "));
        assertFalse(SetupUtilities.isValidPort("0"));
        assertFalse(SetupUtilities.isValidPort("65536"));
        assertFalse(SetupUtilities.isValidPort("80a"));
        assertFalse(SetupUtilities.isValidPort(null));
    }

    @Test
    public void userNamesAndPasswordsFitTheHtaccessFile() {
        assertTrue(SetupUtilities.isValidUsername("ops.admin@site-1"));
        assertFalse(SetupUtilities.isValidUsername("admin=x"));
        assertFalse(SetupUtilities.isValidUsername("two words"));
        assertTrue(SetupUtilities.isValidPassword("p@ss,word"));
        assertFalse(SetupUtilities.isValidPassword("pass word"));
        assertFalse(SetupUtilities.isValidPassword(""));
        char[] tooLong = new char[65];
        Arrays.fill(tooLong, 'a');
        assertTrue(SetupUtilities.isValidInputLength(new String(tooLong, 0, 64)));
        assertFalse(SetupUtilities.isValidInputLength(new String(tooLong)));
    }

    @Test
    public void navigationCodesIgnoreCaseAndSpaces() {
        String[] options = {"-", "c", "f", "+"};
        assertEquals(1, SetupUtilities.getIndexFromSelection(" C ", options));
        assertEquals(3, SetupUtilities.getIndexFromSelection("+", options));
        assertEquals(-1, SetupUtilities.getIndexFromSelection("/opt/tomcat", options));
        assertEquals(-1, SetupUtilities.getIndexFromSelection(null, options));
    }

    @Test
    public void extraArgumentsKeepQuotedWordsTogether() {
        List<String> args = new ArrayList<String>(Arrays.asList("setup"));
        SetupUtilities.processRawArguments(args, " -importClassPath \"/opt/my lib\"  -verbose");
        assertEquals(Arrays.asList("setup", "-importClassPath", "/opt/my lib", "-verbose"), args);
    }

    @Test
    public void countsAndSortsTableRows() {
        Map<Object, Object> counts = new HashMap<Object, Object>();
        assertEquals(1, SetupUtilities.incrementMap(counts, "a"));
        assertEquals(2, SetupUtilities.incrementMap(counts, "a"));

        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[] {"x", "10"});
        rows.add(new Object[] {"y", "9"});
        rows.add(new Object[] {"z", "100"});
        SetupUtilities.doSort(true, rows, 1);
        assertEquals("y", rows.get(0)[0]);
        assertEquals("z", rows.get(2)[0]);
    }

    @Test
    public void consoleAnswersComeFromTheInstallFileAndEmptyTakesTheDefault() throws Exception {
        File answers = folder.newFile("answers.txt");
        Files.write(answers.toPath(), "\n/opt/tomcat\nn\n".getBytes(StandardCharsets.UTF_8));
        SetupUtilities.setConsoleInstallFile(answers.getPath());
        try {
            assertEquals("/opt/agent", SetupUtilities.getConsoleInput("Home", "/opt/agent", true, false));
            assertEquals("/opt/tomcat", SetupUtilities.getConsoleInput("Server home", "", true, false));
            assertEquals(1, SetupUtilities.confirmIt("Save?", "Exit", "Y"));
        } finally {
            SetupUtilities.closeConsoleRecordFile();
        }
    }
}
