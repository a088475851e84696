package com.melsaro.diagnostics.common.net.mac;

import com.melsaro.diagnostics.common.util.ProcessExecJava;

/**
 * Windows MAC address finder.
 * 
 */
public class WindowsMacAddressFinder
	extends MacAddressFinder {

	/**
	 * This is the string that preceeds the actual mac address in the output of
	 * the windows native process.
	 */
	private static final String PRE_MAC_TOKEN = ":";
	
	/**
	 * The command to run the native command to get the mac address.
	 */
	private static final String EXE_COMMAND = "ipconfig";

	/**
	 * The parameters to the native command to get the mac address.
	 */
	private static final String EXE_PARAMS = "/all";
	
	/**
	 * Create an instance of the Windows MAC finder class.
	 */
	public WindowsMacAddressFinder() {
		super();
	}

	/**
	 * Executes the native operating system command to get the MAC address.
	 * @return The output from the native command or null if the output
	 * could not be read.
	 */
	public String runNative() {
		// Run by bare name with no search path, so ipconfig is resolved by the system's own
		// command lookup.
		String command = EXE_COMMAND + " " + EXE_PARAMS;
		return ProcessExecJava.runNativeExecutable(command);
	}

	/**
	 * Parses the output from the windows native ipconfig command into an array
	 * of MAC addresses. Returns a zero length array if no macs were found.
	 */
	public MacAddress[] parseNativeOutput(String output) {
		// Only the first ':' on each line is used, and the whole rest of the line must be a
		// separated MAC, so other colon lines fail the pattern.
		return parseStandardOutput(output, PRE_MAC_TOKEN);
	}
}
