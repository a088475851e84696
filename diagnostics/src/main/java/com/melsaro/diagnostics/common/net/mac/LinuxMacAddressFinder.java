package com.melsaro.diagnostics.common.net.mac;

import com.melsaro.diagnostics.common.util.ProcessExecJava;

import java.io.File;

/**
 * Linux MAC address finder.
 * 
 */
public class LinuxMacAddressFinder
	extends MacAddressFinder {
	/**
	 * First match in this order is used; ifconfig elsewhere on PATH is not found.
	 */
	private static final String[] SEARCH_PATH = 
		new String[] { "/bin", "/sbin", "/usr/bin", "/usr/sbin" };

	/**
	 * String which preceeds the actual mac in the output of the native process.
	 */
	private static final String PRE_MAC_TOKEN = "HWaddr";

	/**
	 * The same line in the output of current net-tools: "ether" then the mac, then other fields.
	 */
	private static final String ETHER_LINE = "\\bether\\s+(\\S+).*";
	
	/**
	 * Command to run the native process to get macs.
	 */
	private static final String EXE_COMMAND = "ifconfig";

	/**
	 * Command parameters to run the native process to get macs.
	 */
	private static final String EXE_PARAMS = "-a";
	
	/**
	 * Create an instance of the Linux MAC finder class.
	 */
	public LinuxMacAddressFinder() {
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
	 * Parses the output from the Linux native ifconfig command into an array
	 * of MAC addresses. Returns a zero length array if no macs were found.
	 */
	public MacAddress[] parseNativeOutput(String output) {
		// The MAC must be the whole rest of the line after "HWaddr", as in the sample in
		// MacAddressFinder.parseStandardOutput; an "ether" line is read as that line.
		return parseStandardOutput(output.replaceAll(ETHER_LINE, PRE_MAC_TOKEN + " $1"), PRE_MAC_TOKEN);
	}
}
