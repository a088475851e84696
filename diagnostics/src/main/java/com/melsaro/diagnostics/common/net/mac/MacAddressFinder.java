package com.melsaro.diagnostics.common.net.mac;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.Platform;
import com.melsaro.diagnostics.common.util.Regex;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Base class for getting the MAC address of the system's network card(s).
 *
 */
public abstract class MacAddressFinder {

	/**
	 * Cache for MacAddress objects. Very useful when we don't care about accuracy.
	 */
	private MacAddress[] addressCache;
	
	/**
	 * Gets the mac finder class that will run the native command on the 
	 * current system.
	 * @return The system mac address finder.
	 */
	public static MacAddressFinder getSystemFinder() {
		// Checks run in this order and the first true platform wins.
		if(Platform.SELF.isWindows()) {
			return new WindowsMacAddressFinder();
		} else if(Platform.SELF.isLinux()) {
			return new LinuxMacAddressFinder();			
		} else if(Platform.SELF.isSolaris()) {
			return new SolarisMacAddressFinder();			
		} else if(Platform.SELF.isHPUX()) {
			return new HpuxMacAddressFinder();			
		} else if(Platform.SELF.isAIX()) {
			return new AixMacAddressFinder();			
		}
		
		Loggers.MAC_FINDER.warning("Unsupported operating system: " + Platform.SELF.OS_NAME);
		// Callers must handle null; getSystemMacAddresses maps it to an empty array.
		return null;
	}
	
	/**
	 * Tries to get MAC addresses on the system using the system mac address finder. 
	 * @param useCached Whether to use macs which may have been cached from 
	 * a previous run. If false forces the mac finder to execute the native os 
	 * command to find macs.
	 * @return An array of MAC addresses found on the system or zero length array
	 * if none were found.  
	 */
	public static MacAddress[] getSystemMacAddresses(boolean useCached) {
		// A new finder is created on each call, so its cache is never reused here and useCached
		// has no effect.
		MacAddressFinder finder = getSystemFinder();	
		if(null == finder) {
			return new MacAddress[0];
		}
		
		return finder.getMacAddresses(useCached);
	}
	
	/**
	 * Create given instance of the MAC address finder.
	 */
	public MacAddressFinder() {
		super();
	}

	/**
	 * Tries to get the MAC addresses on the system.
	 * @param useCached Whether to use macs which may have been cached from 
	 * a previous run. If false forces the mac finder to execute the native os 
	 * command to find macs.
	 * @return MacAddress[].
	 */
	public MacAddress[] getMacAddresses(boolean useCached) {
		// A run happens on the first call or when the caller refuses the cache.
		if(null == addressCache || !useCached) {
			Loggers.MAC_FINDER.debug("Finding MAC addresses.");
			
			String output = runNative();		
			if(null != output) {
				// Non-null output always replaces the cache, even when it parses to an empty
				// array.
				addressCache = parseNativeOutput(output);
			} else if (null == addressCache) {
				// On failure an existing cache is kept; an empty array is stored only when nothing
				// was cached, so this method never returns null.
				addressCache = new MacAddress[0];
			}
		}
		
		return addressCache;
	}

	/**
	 * Executes the native operating system command to get the MAC address.
	 * @return The output from the native command or null if the output
	 * could not be read.
	 */
	public abstract String runNative();

	/**
	 * Parses the output from the native command into an array of 
	 * MAC addresses. Returns a zero length array if no macs were found.
	 * This method MUST be overriden as there is no way to know how 
	 * to parse the native output for each platform.
	 */
	public abstract MacAddress[] parseNativeOutput(String output);

	/**
	 * Finds the native executable.
	 * @param exeName Name of the executable to find.
	 * @param searchPath Array of search paths.
	 * @return A File handle or null if the filed is not found. 
	 */
	protected File findNativeExecutable(String exeName, String[] searchPath) {
		for(int i=0; i<searchPath.length; i++) {
			// exists() may throw SecurityException under a security manager; that directory is
			// logged and the search goes on.
			File file = new File(searchPath[i], exeName);
			try {
				if(file.exists()) {
					return file;
				}
			} catch(SecurityException e) {
				Loggers.MAC_FINDER.warning("A security exception occured while trying to find " 
					+ exeName + ".", e);
			}
		}
		
		Loggers.MAC_FINDER.warning("Unable to find native executable " + exeName + " in "
			+ Arrays.asList(searchPath).toString());
		return null;
	}

	/**
	 * Parses the output that is formatted in this standard pattern into
	 * and array of MAC addresses. Returns a zero length array if no MAC 
	 * addresses were found.
	 * 
	 * 000001   eth0      Link encap:Ethernet  HWaddr 00:C0:DF:15:A4:EC
     *	inet addr:10.0.0.1  Bcast:10.0.0.255  Mask:255.255.255.0
     *	UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1
     *	RX packets:0 errors:0 dropped:0 overruns:0 frame:0
     *	TX packets:0 errors:0 dropped:0 overruns:0 carrier:0
     *	collisions:0 txqueuelen:100
     *	Interrupt:9 Base address:0x300
     * 	
     * @param output The string output to parse.
     * @param beforeMAC The string sequence that preceeds the mac address.
     * @return An array of MAC addresses returned from the output.
	 */
	protected MacAddress[] parseStandardOutput(String output, String beforeMAC) {
		return parseStandardOutput(output, beforeMAC, false);
	}
	
	
	/**
	 * Parses the output that is formatted in this standard pattern into
	 * and array of MAC addresses. Returns a zero length array if no MAC 
	 * addresses were found.
	 * @param output The string output to parse.
     * @param beforeMAC The string sequence that preceeds the mac address.
     * @param beforeMACPrefixMatch Indicate whether the beforeMAC sequence 
     * should be found before the mac or just preceed the mac. If true then
     * just the beforeMAC sequence is need occur in the string before the mac.
     * If false then the beforeMAC sequence must be found directly before the
     * MAC address following a space after the beforeMAC sequence.
	 * @return An array of MAC addresses returned from the output.
	 */
	protected MacAddress[] parseStandardOutput(String output, String beforeMAC, boolean beforeMACPrefixMatch) {
		if(null == output) {
			throw new IllegalArgumentException("Output parameter may not be null.");
		}
		
		List<MacAddress> addresses = new ArrayList<MacAddress>();
		StringTokenizer tokenizer = 
			new StringTokenizer(output, System.getProperty("line.separator"));
		while(tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken().trim();
			
			// Only the first occurrence of beforeMAC on a line is looked at.
			int valueStart = line.indexOf(beforeMAC);
			if(valueStart >= 0){
				String candidate = "";
				if(beforeMACPrefixMatch) {
					// find first whitespace after mac search string
					for(int i=valueStart; i<line.length(); i++) {
						if(Character.isWhitespace(line.charAt(i))) {
							candidate = line.substring(i).trim();
							break;
						}
					}
				} else {
					// Without prefix matching the MAC must fill the rest of the line; trailing
					// text makes the pattern fail.
					candidate = line.substring(valueStart + beforeMAC.length()).trim();
				}
				
				if(isMacAddress(candidate)) {
					try {
						// Parsing is case-insensitive, so upper-casing does not change the stored
						// bytes.
						MacAddress address = new MacAddress(candidate.toUpperCase());
						addresses.add(address);
					} catch(Exception e) {
						// Conversion errors are logged per candidate so other lines still count.
						Loggers.MAC_FINDER.warning("Error converting " + candidate + " to a MacAddress object.", e);	
					}
				}
			}
		}
		
		return addresses.toArray(new MacAddress[addresses.size()]);
	}

	/**
	 * Tests to see if a string is a MAC address.
	 * @param candidate The string to test.
	 * @return A boolean flag indicating wheter the string is a MAC address.
	 */
	protected boolean isMacAddress(String candidate) {
		// Six two-digit hex groups split by '-' or ':' and nothing else, e.g. "00:C0:DF:15:A4:EC";
		// separators may be mixed.
		String MAC_REG_EXPR = "^([0-9A-Fa-f][0-9A-Fa-f][\\-\\:]){5}[0-9A-Fa-f][0-9A-Fa-f]$";
		Pattern MAC_PATTERN = Regex.createPattern(MAC_REG_EXPR);
		
		return Regex.match(candidate, MAC_PATTERN); 
	}
	
	/**
	 * Test driver the mac address finding capability and prints the
	 * results to stdout.
	 * @param args The command line arguments.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("Network info:");
			System.out.println(" Operating System: " + System.getProperty("os.name"));
			System.out.println(" IP/Localhost: " + InetAddress.getLocalHost().getHostAddress());
			System.out.println(" MAC Address(es): ");
			
			MacAddressFinder finder = MacAddressFinder.getSystemFinder();
			if(null != finder) {
				// false forces the native command to run instead of returning a cached result.
				MacAddress[] addr = finder.getMacAddresses(false);
				if(null != addr) {
					for(int i=0; i<addr.length; i++) {
						System.out.println("              " + addr[i].toString());
					}
				} else {
					System.out.println("Error");
				}
			} else {
				System.out.println("System not supported.");
			}
			
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
}
