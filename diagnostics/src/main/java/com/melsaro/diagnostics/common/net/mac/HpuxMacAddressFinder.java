package com.melsaro.diagnostics.common.net.mac;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProcessExecJava;
import com.melsaro.diagnostics.common.util.Regex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * HP-UX MAC address finder.
 *
 */
public class HpuxMacAddressFinder
	extends MacAddressFinder {

	/**
	 * Tried in order; the first directory holding lanscan is used regardless of the user's PATH.
	 */
	private static final String[] SEARCH_PATH = 
		new String[] { "/bin", "/sbin", "/usr/bin", "/usr/sbin" };
	
	/**
	 * This is the string that preceeds and MAC address in the output list
	 * of the HP-UX lanscan command.
	 */
	private static final String PRE_MAC_TOKEN = "0x";
	
	/**
	 * Command to run the native process to get macs.
	 */
	private static final String EXE_COMMAND = "lanscan";

	/**
	 * Command parameters to run the native process to get macs.
	 */
	private static final String EXE_PARAMS = "-a";
	
	/**
	 * Create an instance of the HP-UX MAC finder class.
	 */
	public HpuxMacAddressFinder() {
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
	 * Tests to see if a string is a MAC address on HP-UX.
	 * @param candidate The string to test.
	 * @return A boolean flag indicating wheter the string is a MAC address.
	 */
	protected boolean isMacAddress(String candidate) {
		// Unlike the base pattern, this one takes twelve hex digits with no separators, since the
		// text after "0x" is a bare hex run.
		String MAC_REG_EXPR = "^([0-9A-Fa-f][0-9A-Fa-f]){6}$";
		Pattern MAC_PATTERN = Regex.createPattern(MAC_REG_EXPR);
	
		return Regex.match(candidate, MAC_PATTERN); 
	}
	
	/**
	 * Parses the output from the HP-UX native (lanscan) command into an array
	 * of MAC addresses. Returns a zero length array if no macs were found.
	 */
	public MacAddress[] parseNativeOutput(String output) {
		if(null == output) {
			throw new IllegalArgumentException("Output parameter may not be null.");
		}
		
		List<MacAddress> addresses = new ArrayList<MacAddress>();
		StringTokenizer tokenizer 
			= new StringTokenizer(output, System.getProperty("line.separator"));
		while(tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken().trim();
			int valueStart = line.indexOf(PRE_MAC_TOKEN);
			if(valueStart >= 0){
				// Everything after the first "0x" on the line is the candidate, so a line with
				// trailing columns after the hex fails the pattern and is skipped.
				String candidate = 
					line.substring(valueStart + PRE_MAC_TOKEN.length()).trim();
				if(isMacAddress(candidate)) {
					try {
						// Twelve hex digits fit in 48 bits, so parseLong cannot overflow; e.g.
						// "0008744C7F1B" becomes 0x0008744C7F1BL.
						MacAddress address = 
							new MacAddress(Long.parseLong(candidate, 16));
						addresses.add(address);
					} catch(Exception e) {
						// A bad line is logged and skipped so one failure does not drop the other
						// addresses.
						LoggerManager.warning(MacAddressFinder.class, 
							"Error converting " + line + " to a MacAddress object.", e);	
					}
				}
			}
		}
		
		// Returns an empty array, never null, when no line matched.
		return addresses.toArray(new MacAddress[addresses.size()]);
	}
}
