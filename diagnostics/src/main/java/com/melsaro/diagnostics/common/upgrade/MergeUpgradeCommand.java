package com.melsaro.diagnostics.common.upgrade;

import java.io.File;

/**
 * Merges an old properties file into its new version: values of keys both files have are taken
 * from the old file, keys only the old file has are kept as comments under a "deprecated as of
 * version" heading (see PropertyFileUpgrade). Syntax: <code>merge &lt;old file&gt; &lt;new file&gt;
 * [version]</code>; the old file is relative to the source directory, the new one to the
 * destination directory.
 */
public class MergeUpgradeCommand extends UpgradeCommand {
	File src;
	File dest;
	String version;

	public MergeUpgradeCommand(String line, File sourceDir, File destDir) {
		String s[] = line.split(" ");
		if (s.length != 2 && s.length != 3) {
			throw new IllegalArgumentException("Need two parameters and an optional version for merge");
		}
		src = new File(sourceDir, s[0]);
		dest = new File(destDir, s[1]);
		version = s.length == 3 ? s[2] : "";
	}

	public void execute() throws Exception {
		// An old file that is absent leaves the new file as it is.
		if (!src.isFile()) {
			System.out.println("Nothing to merge: " + src + " does not exist");
			return;
		}
		PropertyFileUpgrade.upgradeFile(src.getPath(), dest.getPath(), version);
	}

	public String toString() {
		return "merge: " + src + ", " + dest;
	}
}
