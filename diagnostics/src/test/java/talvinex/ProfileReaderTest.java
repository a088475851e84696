package talvinex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The .ini tool prints the value of each section/key pair given after the file name.
 */
public class ProfileReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsEachRequestedValue() throws Exception {
        File ini = folder.newFile("tool.ini");
        Files.write(ini.toPath(), ("; tool settings\n"
                + "[Section1]\n"
                + "Key1 = \"some value\"\n"
                + "Key2=a=b\n"
                + "\n"
                + "[Section2]\n"
                + "Key1=0\n").getBytes(StandardCharsets.ISO_8859_1));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ProfileReader.main(new String[] {ini.getPath(), "Section1", "Key1", "Section1", "Key2", "Section2", "Key1", "Section2", "Key2"});
        } finally {
            System.setOut(old);
        }

        assertEquals("[Section1].Key1: some value\n[Section1].Key2: a=b\n[Section2].Key1: 0\n[Section2].Key2: zaza\n",
                out.toString().replace(System.lineSeparator(), "\n"));
    }
}
