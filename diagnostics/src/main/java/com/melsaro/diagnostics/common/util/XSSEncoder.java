package com.melsaro.diagnostics.common.util;

import org.owasp.esapi.ESAPI;

/**
 * Encoder to protect against Cross-Site Scripting.
 * 
 *
 */
public class XSSEncoder {

	/**
	 * Appropriately encodes a string value to be
	 * inserted as an attribute in HTML text. 
	 * 
	 * @param str
	 *            String to encode
	 * @return	Encoded string
	 */
	public static String encodeForHTMLAttribute(String str) {
		// Encoding is left entirely to the ESAPI encoder configured for the process.
		return ESAPI.encoder().encodeForHTMLAttribute(str);
	}
	
}
