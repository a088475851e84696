/*
 * Rewrites a response file to follow a template: each template key is written in template order,
 * with the old file's value when it has one and the template's otherwise. readRsp parses both
 * files into insertion-ordered maps. migrate writes the result to standard output in test mode, or
 * to a temporary file that replaces the old one.
 */
package com.melsaro.diagnostics.common.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class MigrateJasmRsp {

	private Map<String,String> readRsp(File file) {
		Map<String,String> props = new LinkedHashMap<String,String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			
			String line = br.readLine();
			String pattern = "\\$\\$\\$\\$";
			// If colon syntax, then fix
			int pos = line != null ? line.indexOf("::::") : -1;
			if (pos != -1) {
				pattern = "\\:\\:\\:\\:";
			}
			
			while (line != null) {

				String nv[] = line.split(pattern);
				// split drops trailing empty strings, so "key$$$$" and a bare "key" both give one
				// part and store a null value. A line with two separators gives three parts and is
				// reported and skipped.
				if (nv.length == 2) {
					props.put(nv[0], nv[1]);
				} else if (nv.length == 1) {
					props.put(nv[0], null);
				} else {
					System.out.println("!!! Unable to parse: " + line);
				}
				line = br.readLine();
			}
			br.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return props;
	}
	
	public void migrate(File old, File template, boolean test) throws FileNotFoundException {
		PrintStream dest = System.out;
		File tmpFile = null;
		
		Map<String,String> templateProps = readRsp(template);
		Map<String,String> oldProps = readRsp(old);
		
		if (test==false) {
			tmpFile = new File(old + ".write");
			dest = new PrintStream(tmpFile);
		}

		String oldValue;
		
		// Iterate through the template props, write the value based on the old props
		// or the value in the template.
		for(Map.Entry<String,String> entry : templateProps.entrySet()) {
			dest.print(entry.getKey());
			
			// A non-null old value wins. Keys found only in the old file are not written, and
			// output always uses the $$$$ separator.
			if ((oldValue = oldProps.get(entry.getKey())) != null) {
				dest.println("$$$$" + oldValue);
			} else {
				if (entry.getValue() != null) {
					dest.println("$$$$" + entry.getValue());
				} else {
					dest.println();
				}
			}
		}
		
		if (test==false) {
			dest.close();
		
			// Rename the old file
			String oldName = old.getAbsolutePath();
			String orig = oldName +".orig";
			// The old file is kept under the .orig suffix before the temporary .write file takes
			// its name.
			old.renameTo( new File(orig));
			
			tmpFile.renameTo( new File(oldName) );
		}

	}
	
	public static void main(String args[]) {
		
		if (args.length < 2 || args.length > 3) {
			System.out.println("Usage: [-t] old template");
			System.exit(1);
		}
		
		File old;
		File template;
		boolean test = true;
		
		// Three arguments select test mode, with old and template taken from the second and third.
		if (args.length == 3) {
			old = new File(args[1]);
			template = new File(args[2]);
		} else {
			old = new File(args[0]);
			template = new File(args[1]);
			test = false;
		}

		try {
			new MigrateJasmRsp().migrate(old, template,test);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
