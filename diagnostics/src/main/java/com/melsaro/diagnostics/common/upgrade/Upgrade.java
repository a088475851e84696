/*
 * Runs an upgrade script: each non-blank line not starting with # becomes an UpgradeCommand built
 * against the source and destination directories. execute then runs the commands in file order.
 * All lines are parsed in the constructor, before any command runs.
 */
package com.melsaro.diagnostics.common.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Upgrade {
	File destDir;
	File sourceDir;
	
	List<UpgradeCommand> commands = new ArrayList<UpgradeCommand>();
	
	public Upgrade(File upgradeFile,File sourceDir,File destDir) {
		this.sourceDir = sourceDir;
		this.destDir = destDir;
		
		System.out.println(sourceDir + "->" + destDir);
		System.out.println(upgradeFile);
		
		// Read in upgrade
		readUpgradeFile(upgradeFile);

	}
	
	private void readUpgradeFile(File upgradeFile) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(upgradeFile));
			String line = br.readLine();
			
			while (line != null) {
				// Don't parse comments or blank lines
				if (line.length() > 0 && line.charAt(0)!='#') {			
					// A line that UpgradeCommandFactory rejects throws out of the constructor, so
					// a bad line stops the upgrade before any command executes.
					UpgradeCommand command = UpgradeCommandFactory.create(line, sourceDir, destDir);
					commands.add(command);
				}
				line = br.readLine();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void execute() {

		for(UpgradeCommand command : commands) {
			try {
				System.out.println("Exec: " + command);
				
				command.execute();
			} catch (Throwable e) {
				System.out.println("Error executing: " + command);
				e.printStackTrace();
			}
		}
	}
	
	
	public static void main(String[] args) {
		if (args.length != 3) {
			System.out.println("upgrade: <upgrade file> <etc.old> <etc> ");
		} else {
			Upgrade upgrade = new Upgrade(new File(args[0]),new File(args[1]),new File(args[2]));
			upgrade.execute();
		}
	}
}
