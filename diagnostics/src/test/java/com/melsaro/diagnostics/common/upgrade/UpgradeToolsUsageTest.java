package com.melsaro.diagnostics.common.upgrade;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.util.ToolOutput;

import org.junit.Test;

/**
 * The two upgrade tools print their syntax line, and touch nothing, when the argument count is wrong.
 */
public class UpgradeToolsUsageTest {

    @Test
    public void wrongArgumentCountPrintsTheSyntax() throws Throwable {
        assertEquals("upgrade: <upgrade file> <etc.old> <etc> \n",
                ToolOutput.of(() -> Upgrade.main(new String[] {"upgrade.txt", "etc.old"})).out);
        assertEquals("Syntax: PropertyFileUpgrade.upgradeFile(oldFilename, newFileName, version\n",
                ToolOutput.of(() -> PropertyFileUpgrade.main(new String[] {"old.properties", "new.properties"})).out);
    }
}
