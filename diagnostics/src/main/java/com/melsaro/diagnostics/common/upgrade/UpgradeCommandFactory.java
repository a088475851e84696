/*
 * Turns one upgrade script line into a command: the word before the first space, matched
 * case-insensitively, selects copy or merge, and the rest of the line is passed on.
 */
package com.melsaro.diagnostics.common.upgrade;

import java.io.File;
import java.io.IOException;

public class UpgradeCommandFactory {

	public static UpgradeCommand create(String line,File sourceDir,File destDir) throws IOException {
		int pos = line.indexOf(" ");
		// A line starting with a space has no command word. For "copy a b", the command receives
		// "a b".
		if (pos == 0) {
			throw new IllegalArgumentException("Command not specified");
		}
		
		String cmd = line.substring(0, pos);
		if (cmd.equalsIgnoreCase("copy"))
			return new CopyUpgradeCommand(line.substring(pos+1),sourceDir,destDir);
		else if (cmd.equalsIgnoreCase("merge"))
			return new MergeUpgradeCommand(line.substring(pos+1),sourceDir,destDir);
		else
			throw new IllegalArgumentException("Unknown command " + cmd);
		
	}
	
}
