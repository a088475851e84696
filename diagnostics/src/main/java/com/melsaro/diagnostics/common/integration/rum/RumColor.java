package com.melsaro.diagnostics.common.integration.rum;

import com.melsaro.diagnostics.common.util.B64Code;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.UrlSafeB64Code;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Utility class for TransactionColor encoder/decoder
 */
public class RumColor {
	public static final String SEPARATOR = "|";
	public static final char SEPARATOR_CHAR = '|';
	public static final char ESCAPE_CHAR = '\\';
	public static final byte VERSION = 0x00;
	public static final byte GUID_VERSION_PLAIN = 0x00;
	public static final byte GUID_VERSION_ENCRYPTED = 0x01;
	public static final byte HEADER_VERSION_PLAIN = 0x00;
	public static final byte HEADER_VERSION_ENCRYPTED = 0x01;	
	
	public static class Guid {
		public final String probeGroupName;
		public final String probeName;
		public final String hostName;
		public final String uri;
		public Guid(final String probeGroupName, final String probeName, final String hostName,
				final String uri) {
			this.probeGroupName = probeGroupName;
			this.probeName = probeName;
			this.hostName = hostName;
			this.uri = uri;
		}
		@Override
		public String toString() {
			return probeGroupName + ", " + probeName + ", " + hostName + ", " + uri;
		}
	}
	
	/**
	 * Maximum number of usable bytes in appserver GUID
	 */
	public static int MAX_GUID_SIZE = 400; 
	private static String STRING_ENCODING = "UTF-8";

	public static final String VERSION_KEY = "V";
	public static final String EQUALS = "=";
	public static final String SEMICOLON = ";";
	public static final String USER_DATA = "udata";
	public static final String SERVER_ADDRESS_KEY = "ServerAddr";
	public static final String GUID_KEY = "GUID";

	/**
	 * System property name that specifies that the encrypted key.
	 */
	public static final String RUM_ENCRYPTED_KEY_PROPERTY = "rum.encrypted-key";


	private static final int DEFAULT_KEYSIZE = 128;
	
	private static Map<String, String> cache = new MRUHashMap<String, String>(50);
		
	private static String escapeSeparator(final String text) {
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == SEPARATOR_CHAR) {
				sb.append(ESCAPE_CHAR);
				sb.append(SEPARATOR_CHAR);
			} else if (c == ESCAPE_CHAR) {
				sb.append(ESCAPE_CHAR);
				sb.append(ESCAPE_CHAR);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * GUID format is as follow: <version>|<encoded-info>
	 * 
	 * @return GUID portion
	 */
	public static String encodeGuidPrefix(final String probeGroupName,
			final String probeName, final String hostName,
			final String encryptionKey) {
		final StringBuilder res = new StringBuilder();
		final StringBuilder sb = new StringBuilder();
		sb.append(escapeSeparator(probeGroupName));
		sb.append(SEPARATOR_CHAR);
		sb.append(escapeSeparator(probeName));
		sb.append(SEPARATOR_CHAR);
		sb.append(escapeSeparator(hostName));
		if ((encryptionKey != null) && (encryptionKey.length() != 0)) {
			res.append(GUID_VERSION_ENCRYPTED);
			res.append(SEPARATOR_CHAR);
			res.append(encrypt(sb.toString(), encryptionKey));
		} else {
			res.append(GUID_VERSION_PLAIN);
			res.append(SEPARATOR_CHAR);
			res.append(UrlSafeB64Code.encode(StringByteEncoder.getUtf8Bytes(sb.toString())));
		}
		return res.toString();
	}
	
	/**
	 * Encodes the URI portion of the GUID, trimming the URI so that the GUID fits in MAX_GUID_SIZE
	 * 
	 * @param uri The URI
	 * @param guidPrefixLength Length of the already encoded GUID prefix
	 * @return The encoded URI
	 */
	public static String encodeUri(final String uri, final int guidPrefixLength) {

		// Lengths as needed to when Base64 encoding is used for URI
		final int totalSize = guidPrefixLength + ((((uri.length() - 1) / 3) + 1) * 4);
		final int delta = totalSize - RumColor.MAX_GUID_SIZE;
		String sanitizedUri;
		if (delta > 0) {
			int pad = 0;
			if ( (delta % 4) != 0) {
				pad = (4 - ((delta) % 4));
			}
			final int r = ( (delta + pad) * 3) / 4; // ACTUAL URI SHAVEOFF
			final int trim = uri.length() - r;
			if (trim < 0) {
				throw new IllegalArgumentException("GUID size too small");
			} else {
				sanitizedUri = uri.substring(0, trim);
			}
		} else {
			sanitizedUri = uri;
		}
		
		String encodedUri;
		synchronized (cache) {
			encodedUri = cache.get(sanitizedUri);
		}
		if (encodedUri != null) {
			return encodedUri;
		}
		
		encodedUri = new String(UrlSafeB64Code.encode(StringByteEncoder.getUtf8Bytes(sanitizedUri)));
		
		synchronized (cache) {
			cache.put(sanitizedUri, encodedUri);
		}

		return encodedUri;
	}
	
	/**
	 * Header format is as follow: <VERSION_KEY>=<version>;ServerAddr=<encoded
	 * server address>;GUID=<encoded GUID prefix>
	 * 
	 * @param ipAddress The IP addresses
	 * @param encodedGuidPrefix encoded GUID prefix
	 * @param encryptionKey The shared secret to use to encrypt
	 * @return header prefix portion
	 */
	public static String getHeaderPrefix(final String ipAddress,
			final String encodedGuidPrefix, final String encryptionKey) {
		final StringBuilder sb = new StringBuilder();

		// Prefix version
		sb.append(VERSION_KEY);
		sb.append(EQUALS);
		if ((encryptionKey != null) && (encryptionKey.length() != 0)) {
			sb.append(HEADER_VERSION_ENCRYPTED);
		} else {
			sb.append(HEADER_VERSION_PLAIN);
		}
		sb.append(SEMICOLON);

		// server address
		sb.append(SERVER_ADDRESS_KEY);
		sb.append(EQUALS);
		sb.append(encodeIPAddress(ipAddress, encryptionKey));

		sb.append(SEMICOLON);
		sb.append(GUID_KEY);
		sb.append(EQUALS);
		sb.append(encodedGuidPrefix);
		return sb.toString();
	}
	
	/**
	 * @param ipAddress The IP address/mask
	 * @param encryptionKey The shared secret to use to encrypt
	 */
	public static String encodeIPAddress(final String ipAddress, final String encryptionKey) {
		final StringBuilder sb = new StringBuilder();
		if ((encryptionKey != null) && (encryptionKey.length() != 0)) {
			sb.append(encrypt(ipAddress, encryptionKey));
		} else {
			sb.append(B64Code.encode(StringByteEncoder.getUtf8Bytes(ipAddress)));
		}
		return sb.toString();
	}

	/**
	 * @param encodedIPAddress The base64 encoded IP address/mask
	 * @param encryptionKey The shared secret to use to decrypt
	 */
	public static String decodeIPAddress(final String encodedIPAddress, final String encryptionKey) {
		String ipAddress = null;
		if ((encryptionKey != null) && (encryptionKey.length() != 0)) {
			ipAddress = decrypt(encodedIPAddress, encryptionKey);
		} else {
			ipAddress = StringByteEncoder.getStringFromUtf8Bytes(B64Code.decode(encodedIPAddress.toCharArray()));
		}
		return ipAddress;
	}

	/**
	 * Encode the following Guid structure: <version><separator><encoded_info><separator><encoded_uri>
	 * 
	 * @param probeGroupName 
	 * @param probeName
	 * @param hostName The host name
	 * @param uri URI for the request
	 * @param encryptionKey Encryption key (nullable)
	 */
	public static String encodeGuid(final String probeGroupName, final String probeName,
			final String hostName, final String uri, final String encryptionKey) {

		final StringBuilder sb = new StringBuilder();
		final String encodedPrefix = encodeGuidPrefix(probeGroupName, probeName, hostName, encryptionKey) + SEPARATOR_CHAR;
		
		final String encodedUri = encodeUri(uri, encodedPrefix.length());
		
		sb.append(encodedPrefix);
		sb.append(encodedUri);
		return sb.toString();
	}

	/**
	 * Decodes a base64encoded GUID.
	 *
	 * @param encodedGuid the encoded GUID
	 * @param encryptionKey the shared secret to decrypt (optional)
	 * @return a guid, in decrypted format
	 */
	public static Guid decodeGuid(final String encodedGuid, final String encryptionKey) throws RumColorDecodeException {
		final String[] guidField = StringHelper.tokenizeString(encodedGuid, SEPARATOR);
		if (guidField.length != 3) {
			throw new IllegalArgumentException("Invalid GUID");
		}
		final String version = guidField[0];
		final String encodedInfo = guidField[1];
		final String encodedUri = guidField[2];

		final String uri = StringByteEncoder.getStringFromUtf8Bytes(UrlSafeB64Code.decode(encodedUri.toCharArray()));
		String plainInfo;
		if (Integer.parseInt(version) == GUID_VERSION_ENCRYPTED) {
			if ((encryptionKey == null) || (encryptionKey.length() == 0)) {
				throw new RumColorDecodeException("GUID specifies encryption but no key specified");
			}

			final String decryptedInfo = decrypt(encodedInfo, encryptionKey);
			if (decryptedInfo == null) {
				throw new RumColorDecodeException("Encryption error for: " + encodedInfo);
			}
			else {
				plainInfo = new String(decryptedInfo);
			}
		} else {
			plainInfo = StringByteEncoder.getStringFromUtf8Bytes(UrlSafeB64Code.decode(encodedInfo.toCharArray()));
		}

		String[] component = new String[] {"", "", ""};
		int index = 0;
		for (int i = 0; i < plainInfo.length(); i++) {
			final char c = plainInfo.charAt(i);
			if (c == ESCAPE_CHAR) {
				if (i + 1 < plainInfo.length()) {
					final char cc = plainInfo.charAt(i + 1);
					if (cc == ESCAPE_CHAR) {
						component[index] = component[index] + ESCAPE_CHAR;
						i++;
					} else if (cc == SEPARATOR_CHAR) {
						component[index] = component[index] + SEPARATOR_CHAR;
						i++;
					} else {
						component[index] = component[index] + cc;
						i++;
					}
				} else {
					component[index] = component[index] + c;
				}
			} else if (c == SEPARATOR_CHAR) {
				if (index + 1 >= component.length) {
					return null;
				} else {
					index++;
				}
			} else {
				component[index] = component[index] + c;
			}
		}
		return new Guid(component[0], component[1], component[2], uri);
	}


 
	
	private static String encrypt(final String plainText, final String key) {
		try {
			String encryptedText = URLEncoder.encode(plainText, "UTF-8");
			return encryptedText;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static String decrypt(final String encryptedText, final String key) {
		try {
			String plainText = URLDecoder.decode(encryptedText, "UTF-8");
			return plainText;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
