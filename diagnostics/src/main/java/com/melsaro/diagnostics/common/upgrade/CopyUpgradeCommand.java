/*
 * Upgrade command that copies one file from the source directory into the destination directory,
 * then verifies the copy by comparing contents.
 */
package com.melsaro.diagnostics.common.upgrade;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CopyUpgradeCommand extends UpgradeCommand {
	File src;
	File dest;
	
	public CopyUpgradeCommand(String line, File sourceDir, File destDir) {
		// The line is split on single spaces, so both names must contain no spaces, e.g. "a.conf
		// b.conf".
		String s[] = line.split(" ");
		if (s.length != 2) {
			throw new IllegalArgumentException("Need two parameters for copy");
		}
		src = new File(sourceDir,s[0]);
		dest = new File(destDir,s[1]);
	}

	public void execute() throws IOException {
		FileUtils.copyFile(src, dest);
		if (!FileUtils.contentEquals(src, dest)) {
			throw new IllegalStateException("Files are not copied properly! (" + src + "->" + dest + ")");
		}

	}
	
	public String toString() {
		return "copy: " + src + ", " + dest;
	}

}
