package com.melsaro.diagnostics.common.net.mac;

import com.melsaro.diagnostics.common.util.ProcessExecJava;

import java.io.File;

/**
 * Solaris MAC address finder.
 * 
 */
public class SolarisMacAddressFinder
	extends MacAddressFinder {
	/**
	 * First directory holding netstat wins; the user's PATH is not searched.
	 */
	private static final String[] SEARCH_PATH = 
		new String[] { "/bin", "/sbin", "/usr/bin", "/usr/sbin" };

	/**
	 * String which preceeds the actual mac in the output of the native process.
	 */
	private static final String PRE_MAC_TOKEN = "SP";
	
	/**
	 * Command to run the native process to get macs.
	 */
	private static final String EXE_COMMAND = "netstat";

	/**
	 * Command parameters to run the native process to get macs.
	 */
	private static final String EXE_PARAMS = "-n -p";
	/**
	 * Create an instance of the Solaris MAC finder class.
	 */
	public SolarisMacAddressFinder() {
		super();
	}

	/**
	 * Executes the native operating system command to get the MAC address.
	 * @return The output from the native command or null if the output
	 * could not be read.
	 */
	public String runNative() {
		File exeFile = findNativeExecutable(EXE_COMMAND, SEARCH_PATH);
		if(null != exeFile) {
			return ProcessExecJava.runNativeExecutable(exeFile.getAbsolutePath() 
				+ " " + EXE_PARAMS);	
		}
	
		return null;
	}
	
	/**
	 * Parses the output from the Solaris native netstat command into an array
	 * of MAC addresses. Returns a zero length array if no macs were found.
	 */
	public MacAddress[] parseNativeOutput(String output) {
		// Prefix matching is used, so the MAC is taken from after the first whitespace that
		// follows "SP" on the line.
		return parseStandardOutput(output, PRE_MAC_TOKEN, true);
	}
}
