package com.melsaro.diagnostics.common.util.symboltable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.util.ToolOutput;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table tool dumps a file that a generational table wrote.
 */
public class StringSymbolTableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dumpsEveryTokenOfAWrittenTable() throws Throwable {
        StringSymbolTableGen table = new StringSymbolTableGen(7);
        assertEquals(1, table.getToken("alpha"));
        assertEquals(2, table.getToken("beta"));
        assertEquals(1, table.getToken("alpha"));
        File file = new File(folder.getRoot(), "symbols.tbl");
        table.writeFile(file.getPath());

        String dump = ToolOutput.of(() -> StringSymbolTable.main(new String[] {file.getPath()})).out;
        assertTrue(dump, dump.startsWith("Dumping table from: " + file.getPath() + "\nString symbol table: 7\n"));
        assertTrue(dump, dump.contains("\n  1   ->   alpha\n"));
        assertTrue(dump, dump.contains("\n  2   ->   beta\n"));
        assertEquals(dump, 4, dump.split("\n").length);
    }
}
