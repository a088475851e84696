package com.melsaro.diagnostics.common.net.mac;

import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.util.StringTokenizer;

/**
 * An object that represents a Media Access Control (MAC) address of a 
 * network interface card. This could be better written using EUI-64,
 * but given the current system support this is good enough for our
 * current needs.
 *
 */
public class MacAddress {

	/**
	 * The character used to seperate groups of hex digits in a MacAddress's 
	 * string representation.
	 */
	public static final String SEPARATOR = ":";

	/**
	 * The number of bytes (6) that compose a single MacAddress.
	 */
	private static final byte NUM_BYTES = 6;

	/**
	 * The array of bytes that make up this MacAddress.
	 */
	private byte[] address;

	/**
	 * Create an instance of the mac address.
	 */
	public MacAddress() {
		super();
		// Always six bytes, so the indexed loops below never go out of range.
		address = new byte[NUM_BYTES];
	}

	/**
	 * Construct a MacAddress object from the given String. String is expected
	 * to be of the form nn:nn:nn:nn:nn:nn, where 'n' is {'a', ... 'f', '0', ... , '9'}.
	 *
	 * @param macAddr
	 */
	public MacAddress(String macAddr) {
		this();
		// treat '-' as the seperator char
		char[] macAddrChars = macAddr.toCharArray();
		// Dash-separated input such as "00-08-74-4C-7F-1B" is rewritten to colons so one tokenizer
		// handles both forms.
		for(int i = 0; i < macAddrChars.length; i++) {
			if(macAddrChars[i] == '-') {
				macAddrChars[i] = MacAddress.SEPARATOR.charAt(0);
			}
		}

		String macAddrLocal = new String(macAddrChars);

		int index = 0;
		StringTokenizer tokenizer = new StringTokenizer(macAddrLocal, SEPARATOR);
		// Exactly six groups are required; StringTokenizer skips empty groups, so "00::08" counts
		// as fewer tokens and is rejected.
		if(tokenizer.countTokens() != NUM_BYTES) {
			throw new IllegalArgumentException("Invalid MAC address: " + macAddrLocal);
		}

		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			byte value = 0;
			if(token.length() > 0) {
				// Each group is parsed as hex and narrowed to a byte; a group above FF keeps only
				// its low 8 bits, and a non-hex group throws NumberFormatException.
				value = (byte)Integer.parseInt(token, 16);
			}

			address[index] = value;
			index++;
		}
	}

	/**
	 * Construct a MacAddress object from the supplied long value.
	 */
	public MacAddress(long macAddr) {
		this();
		// Fills from the last byte so the lowest 8 bits of the long become the final byte; bits
		// above 48 are dropped.
		for(int index = NUM_BYTES - 1; index >= 0; index--) {
			address[index] = (byte)(macAddr & 0xFF);
			macAddr >>= 8;
		}
	}

	/**
	 * Return this MacAddress as a colon seperated list of hexadecimal
	 * values. Ex: "00:08:74:4C:7F:1B".
	 *
	 * @return String.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		for(int index = 0; index < NUM_BYTES; index++) {
			if(buffer.length() > 0) buffer.append(SEPARATOR);
			String hex = StringByteEncoder.toHexByte(address[index]);
			buffer.append(hex.toUpperCase());
		}

		return buffer.toString();
	}

	/**
	 * Return this MacAddress as a string of hexadecimal value.
	 * Ex: "0008744C7F1B".
	 *
	 * @return String.
	 */
	public String toHexString() {
		StringBuilder buffer = new StringBuilder();
		for(int index = 0; index < NUM_BYTES; index++) {
			String hex = StringByteEncoder.toHexByte(address[index]);
			buffer.append(hex.toUpperCase());
		}

		return buffer.toString();
	}

	/**
	 * Return this MacAddress as a long.
	 */
	public long toLong() {
		long value = 0;
		for(int index = 0; index < NUM_BYTES; index++) {
			value <<= 8;
			// Masking with 0xFF stops a negative byte from sign-extending over the bits already
			// shifted in; the result always lies in 0 to 2^48-1.
			value |= (address[index] & 0xFF);
		}

		return value;
	}


	/**
	 * Determine if this MacAddress is equal to the supplied object.
	 *
	 * @param obj
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		// equals is overridden without hashCode, so equal addresses may land in different hash
		// buckets.
		if(obj instanceof MacAddress) {
			MacAddress other = (MacAddress)obj;
			for(int i = 0; i < NUM_BYTES; i++) {
				if(other.address[i] != this.address[i])
					return false;
			}

			return true;
		}

		return false;
	}
}
