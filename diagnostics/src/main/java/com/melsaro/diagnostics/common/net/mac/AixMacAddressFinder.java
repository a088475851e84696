package com.melsaro.diagnostics.common.net.mac;

import com.melsaro.diagnostics.common.util.ProcessExecJava;

import java.io.File;

/**
 * AIX MAC address finder.
 * 
 */
public class AixMacAddressFinder
	extends MacAddressFinder {
	/**
	 * Directories are tried in this order and the first existing entstat wins; the user's PATH is
	 * never consulted.
	 */
	private static final String[] SEARCH_PATH = 
		new String[] { "/bin", "/sbin", "/usr/bin", "/usr/sbin" };
	
	/**
	 * String which preceeds the actual mac in the output of the native process.
	 */
	private static final String PRE_MAC_TOKEN = "Hardware Address:";
	
	/**
	 * Command to run the native process to get macs.
	 */
	private static final String EXE_COMMAND = "entstat";

	/**
	 * Command parameters to run the native process to get macs.
	 */
	private static final String EXE_PARAMS = "ent0";
	
	/**
	 * Create an instance of the AIX MAC finder class.
	 */
	public AixMacAddressFinder() {
		super();
	}

	/**
	 * Executes the native operating system command to get the MAC address.
	 * @return The output from the native command or null if the output
	 * could not be read.
	 */
	public String runNative() {
		// A null file means entstat is not in any search directory, and null output then keeps any
		// earlier cache in getMacAddresses.
		File exeFile = findNativeExecutable(EXE_COMMAND, SEARCH_PATH);
		if(null != exeFile) {
			return ProcessExecJava.runNativeExecutable(exeFile.getAbsolutePath() 
				+ " " + EXE_PARAMS);	
		}
	
		return null;
	}
	

	/**
	 * Parses the output from the AIX native entstat command into an array
	 * of MAC addresses. Returns a zero length array if no macs were found.
	 */
	public MacAddress[] parseNativeOutput(String output) {
		// Only lines with "Hardware Address:" count, and the rest of the line must be a separated
		// six-byte MAC.
		return parseStandardOutput(output, PRE_MAC_TOKEN);
	}
	
}
