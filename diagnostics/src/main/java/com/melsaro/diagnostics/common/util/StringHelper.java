package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.io.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringHelper {
	private static final String UTF8_ENCODING_FORMAT = "UTF-8";

	private static final String HTML_START = "<html>"; //$NON-NLS-1$
	private static final String HTML_END = "</html>"; //$NON-NLS-1$

	public static final Character COMMA = ',';
	public static final Character SLASH = '/';
	public static final Character SPACE = ' ';
	public static final Character DOUBLE_QUOTE = '"';

	public static final String STATIC_CONTENT = "Static Content";

	/**
	 * Returns a hex representation of the byte array provided
	 * 
	 * @param byteValues
	 * @return hex representation of byte array
	 */
	public static String toHexString(byte[] byteValues) {
		if ((null == byteValues) || (byteValues.length == 0)) {
			return "";
		}

		char[] chars = new char[byteValues.length * 2];

		for (int i = 0; i < byteValues.length; i++) {
			byte frag = (byte) ((byteValues[i] & 0xF0) >> 4);

			for (int j = 0; j < 2; j++) {
				char ch = '\u0000';

				switch (frag) {
				case 0:
					ch = '0';

					break;

				case 1:
					ch = '1';

					break;

				case 2:
					ch = '2';

					break;

				case 3:
					ch = '3';

					break;

				case 4:
					ch = '4';

					break;

				case 5:
					ch = '5';

					break;

				case 6:
					ch = '6';

					break;

				case 7:
					ch = '7';

					break;

				case 8:
					ch = '8';

					break;

				case 9:
					ch = '9';

					break;

				case 10:
					ch = 'a';

					break;

				case 11:
					ch = 'b';

					break;

				case 12:
					ch = 'c';

					break;

				case 13:
					ch = 'd';

					break;

				case 14:
					ch = 'e';

					break;

				case 15:
					ch = 'f';

					break;
				}

				chars[i * 2 + j] = ch;
				frag = (byte) (byteValues[i] & 0xF);
			}
		}

		return new String(chars);
	}

	/**
	 * Parses a lower-case hex string into bytes. An odd-length string is
	 * treated as if it had a leading '0'.
	 * 
	 * @param hexString
	 * @return the bytes represented by the hex string
	 */
	public static byte[] parseHexStringToByteArray(String hexString) {
		int strLen = hexString.length();
		char[] chars;
		byte[] byteValues;

		if ((strLen % 2) == 0) {
			chars = new char[strLen];
			byteValues = new byte[strLen / 2];
			hexString.getChars(0, strLen, chars, 0);
		} else {
			chars = new char[strLen + 1];
			byteValues = new byte[(strLen / 2) + 1];
			hexString.getChars(0, strLen, chars, 1);
			chars[0] = '0';
		}

		for (int i = 0; i < byteValues.length; i++) {
			byte b = 0;

			for (int j = 0; j < 2; j++) {
				byte frag = 0;

				switch (chars[i * 2 + j]) {
				case '0':
					frag = 0;

					break;

				case '1':
					frag = 1;

					break;

				case '2':
					frag = 2;

					break;

				case '3':
					frag = 3;

					break;

				case '4':
					frag = 4;

					break;

				case '5':
					frag = 5;

					break;

				case '6':
					frag = 6;

					break;

				case '7':
					frag = 7;

					break;

				case '8':
					frag = 8;

					break;

				case '9':
					frag = 9;

					break;

				case 'a':
					frag = 10;

					break;

				case 'b':
					frag = 11;

					break;

				case 'c':
					frag = 12;

					break;

				case 'd':
					frag = 13;

					break;

				case 'e':
					frag = 14;

					break;

				case 'f':
					frag = 15;

					break;

				default:
					throw new IllegalArgumentException("Unknown hexadecimal character: " + chars[i * 2 + j]);
				}

				if (j == 0) {
					b = (byte) ((frag & 0xF) << 4);
				} else {
					b |= (byte) (frag & 0xF);
				}
			}

			byteValues[i] = b;
		}

		return byteValues;
	}

	/**
	 * Given a String this will tokenize the string using the given delimiter
	 * and trim the resulting string tokens of leading or trailing 
	 * whitespace.
	 * 
	 * @param str
	 * @param delim
	 * @return arrray of tokenized and trimmed strings
	 */
	public static String[] tokenizeString(String str, String delim) {
		if (str == null) {
			return new String[0];
		}

		StringTokenizer st = new StringTokenizer(str, delim);
		String[] stringList = new String[st.countTokens()];

		for (int i = 0; i < stringList.length; i++) {
			stringList[i] = st.nextToken().trim();
		}

		return stringList;
	}

	/**
	 * Converts a list of strings into a delimited set of strings
	 * 
	 * @param values
	 * @param delimiter
	 * 
	 * @return delimeted list of strings
	 */
	public static String listToDelimitedString(Collection<String> values, String delimiter) {
		StringBuilder delimited = new StringBuilder();

		for (Iterator<String> i = values.iterator(); i.hasNext();) {
			delimited.append(i.next());

			if (i.hasNext())
				delimited.append(delimiter);
		}

		return delimited.toString();
	}

	/**
	 * Converts a list of strings into a delimited set of strings. The default
	 * delimiter will be used (which is ,)
	 * 
	 * @param values
	 * 
	 * @return delimited list of strings
	 */
	public static String listToDelimitedString(List<String> values) {
		return listToDelimitedString(values, ",");
	}

	/**
	 * Converts a delimited String into a List of Strings.
	 * <p>
	 * This method also trims the values in the list of whitespace.
	 * </p>
	 * The string to be parsed is what remains after White space is removed.
	 *
	 * @param value
	 * @param delimiter
	 * @return list of strings resulting from the delimited string
	 */
	public static List<String> delimitedStringToList(String value, String delimiter) {
		List<String> returnValue = null;
		if (value != null) {
			returnValue = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(value, delimiter);
			while (st.hasMoreTokens()) {
				returnValue.add(st.nextToken().trim());
			}
		}
		return returnValue;
	}

	/**
	 * Converts a delimited set of strings into a list of strings. The default
	 * delimiter will be used (which is ,)
	 * 
	 * @param value
	 * 
	 * @return list of strings that were delimited in the string
	 */
	public static List<String> delimitedStringToList(String value) {
		return delimitedStringToList(value, ",");
	}

	/**
	 * Given a delimited string line whose components can be quoted or unquoted,
	 * this will return a list of string tokens.The quotes are allowed only as
	 * start-end tokens(For eg. x,y,"x,y",x,x,"x"x" and are removed in the
	 * returned list.
	 * 
	 * @param line
	 * @param delim
	 * @return Collection of string tokens.
	 */
	public static List<String> delimitedStringToList(String line, Character delim) {
		List<String> retValue = new ArrayList<String>();

		String otherThanQuote = " [^" + DOUBLE_QUOTE + "] ";
		String quotedString = String.format(" " + DOUBLE_QUOTE + " %s* " + DOUBLE_QUOTE + " ", otherThanQuote);
		String regex = String.format("(?x) " + delim + "(?=" + "  ("
				+ "    %s*" + "    %s" + "  )*" + "  %s*" + "  $" + ")", otherThanQuote, quotedString, otherThanQuote);

		String[] tokens = line.split(regex);
		for (String t : tokens) {
			if (t.startsWith(DOUBLE_QUOTE.toString()))
				t = t.substring(1);

			if (t.endsWith(DOUBLE_QUOTE.toString()))
				t = t.substring(0, t.length() - 1);

			retValue.add(t);
		}

		return retValue;
	}

	/**
	 * Converts a list of strings into a set of strings delimited by the given
	 * delimiter. If the item to be delimited contains the delimiter it is
	 * wrapped in quotes
	 * 
	 * @param values
	 * @param delim
	 * 
	 * @return delimited list of strings
	 */
	public static String listToDelimitedString(Collection<String> values, Character delim) {
		StringBuilder delimited = new StringBuilder();
		String delimiter = String.valueOf(delim);

		for (Iterator<String> i = values.iterator(); i.hasNext();) {
			String value = i.next();
			if (value.contains(delimiter))
				value = DOUBLE_QUOTE + value + DOUBLE_QUOTE;
			delimited.append(value);

			if (i.hasNext())
				delimited.append(delimiter);
		}

		return delimited.toString();
	}

	/**
	 * Escape appropriate chars.
	 * 
	 * @param value
	 * @param charsToEscape
	 * @return escaped string
	 */
	public static String escape(String value, String charsToEscape) {
		StringBuilder buffer = new StringBuilder();
		for (int pos = 0; pos < value.length(); pos++) {
			if ((value.charAt(pos) == '\\') ||
					(charsToEscape.indexOf(value.charAt(pos)) != -1)) {
				buffer.append("\\");
			}
			buffer.append(value.charAt(pos));
		}

		return buffer.toString();
	}

	/**
	 * Remove appropriate escape characters
	 * 
	 * @param value
	 * @return non-escaped string
	 */
	public static String unescape(String value) {
		StringBuilder buffer = new StringBuilder();

		for (int pos = 0; pos < value.length(); pos++) {
			if (value.charAt(pos) == '\\') {
				pos++;

				if (pos >= value.length()) {
					break; // Escape char at end is dropped
				}
			}

			buffer.append(value.charAt(pos));
		}

		return buffer.toString();
	}

	/**
	 * @param value
	 * @return new string with lower case character changed to upper case.
	 */
	public static String capitalizeFirstLetter(String value) {
		if ((null != value) && (value.length() > 0)) {
			char first = value.charAt(0);

			if (!Character.isUpperCase(first)) {
				char[] valueChars = value.toCharArray();
				valueChars[0] = Character.toUpperCase(first);

				return new String(valueChars);
			}
		}

		return value;
	}

	/**
	 * URL-encodes the string as UTF-8 using a custom URL encoder.
	 * 
	 * @param encodeString
	 * @return the encoded String.
	 */
	public static String encodeUtf8(String encodeString) {
		try {
			return URLEncoder_JDK.encode(encodeString, UTF8_ENCODING_FORMAT);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}

	/**
	 * URL-decodes the string as UTF-8 using a custom URL decoder.
	 * 
	 * @param decodeString
	 * @return the decoded String.
	 */
	public static String decodeUtf8(String decodeString) {
		try {
			return URLDecoder_JDK.decode(decodeString, UTF8_ENCODING_FORMAT);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}

	/**
	 * Method to test the equality of two strings.
	 * 
	 * @param s1
	 * @param s2
	 * @return true if both strings are null or both strings are equal
	 *         otherwise, return false.
	 */
	public static boolean isEqual(String s1, String s2) {
		return ((s1 == s2) || ((s1 != null) && s1.equals(s2)));
	}

	/**
	 * Identical strings, or strings where one is empty while the other is
	 * null, are equal.
	 * 
	 * @param one
	 * @param two
	 */
	public static boolean isEqualish(String one, String two) {
		if (one == two) {
			return true;
		}

		if (one == null) {
			return two.length() == 0;
		}

		if (two == null) {
			return one.length() == 0;
		}

		return one.equals(two);
	}

	/**
	 * This returns true if the string is null or zero length.
	 * 
	 * @param value
	 * @return value is null or zero length string
	 */
	public static boolean isEmpty(String value) {
		return ((null == value) || (value.length() == 0));
	}

	/**
	 * This returns true if the string is null or zero length once trimmed.
	 * 
	 * @param value
	 * @return value is null or zero length string after trimming
	 */
	public static boolean isEmptyWhenTrimmed(String value) {
		return ((null == value) || (value.trim().length() == 0));
	}

	/**
	 * Take the value passed in and append to the passed in string buffer so
	 * that it is safe for html.
	 * 
	 * @param buffer
	 * @param value
	 */
	public static void buildHTMLSafeString(StringBuffer buffer, String value) {
		if (null == value) {
			return;
		}

		StringCharacterIterator iterator = new StringCharacterIterator(value);

		for (char character = iterator.current(); character != CharacterIterator.DONE; character = iterator.next()) {
			switch (character) {
			case '<':
				buffer.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				buffer.append("&gt;"); //$NON-NLS-1$
				break;
			case '&':
				buffer.append("&amp;"); //$NON-NLS-1$
				break;
			case '\n':
				buffer.append("<br>"); //$NON-NLS-1$
				break;

			default:
				// the char is not a special one
				// add it to the result as is
				if (('\u009F' <= character) && (character <= '\u00FF')) {
					buffer.append("&#");
					buffer.append((int) character);
					buffer.append(";");
				} else
					buffer.append(character);
				break;
			}
		}
	}

	/**
	 * Makes the passed in string HTML safe.
	 * 
	 * @param value
	 * @return an html safe version of the string.
	 */
	public static String buildHTMLSafeString(String value) {
		StringBuffer sb = new StringBuffer();
		buildHTMLSafeString(sb, value);

		return sb.toString();
	}

	/**
	 * Remove characters that may be embedded in html.
	 * 
	 * @param value
	 * @return string without special characters.
	 */
	public static String removeUnsafeCharactersForHTMLEmbedding(String value) {
		StringBuilder sb = new StringBuilder(value.length());

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			switch (c) {
			case '\'':
			case '"':
			case '<':
			case '>':
				break;

			default:
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Takes a string and chops part from the middle of it so that what left is
	 * not more than the max length.
	 * 
	 * @param string
	 * @param maxLength
	 * @return a string that is less than or equal to the maxLength passed in.
	 */
	public static String buildMaxLengthString(String string, int maxLength) {
		if (null == string) {
			return null;
		}

		string = string.trim();

		if (string.length() < maxLength) {
			return string;
		} else {
			StringBuilder buff = new StringBuilder();
			int middle = string.length() / 2;
			int chop = ((string.length() - maxLength) / 2) + 2;
			String firstPart = string.substring(0, middle - chop);
			String lastPart = string.substring(middle + chop);
			buff.append(firstPart.trim()).append("...").append(lastPart.trim());

			return buff.toString();
		}
	}

	/**
	 * Wrap the passed in string in html tag so it displays if displayed in
	 * tooltip or label.
	 * 
	 * @param toolTip
	 * @return the string wrapped in an html tag.
	 */
	public static String wrapInHtmlTag(String toolTip) {
		if (null == toolTip) {
			toolTip = "";
		}

		return HTML_START + toolTip + HTML_END;
	}

	/**
	 * Reads the string contents from an input stream and closes this stream.
	 * It's assumed that the content of the array is UTF-8.
	 * 
	 * @param is
	 * @param bufferSize
	 * @return contents of the string stream
	 * @throws IOException
	 */
	public static String readStringFromStreamAndClose(InputStream is, int bufferSize) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);

		try {
			final int IO_BUFFER_SIZE = /* 4KB */4*1024;
			StreamCopier.copy(is, baos, IO_BUFFER_SIZE);
			return baos.toString("UTF-8");
		} catch (IOException e) {
			throw e;
		} finally {
			is.close();
		}
	}

	/*
	 * URL encoder that percent-encodes characters in the given charset,
	 * keeping surrogate pairs together.
	 */

	private static class URLEncoder_JDK {

		private static BitSet DONT_NEED_ENCODING = new BitSet(256);
		private static final int CASE_DIFF = ('a' - 'A');
		static {

			/* alpha characters */
			for (int i = 'a'; i <= 'z'; i++) {
				DONT_NEED_ENCODING.set(i);
			}
			for (int i = 'A'; i <= 'Z'; i++) {
				DONT_NEED_ENCODING.set(i);
			}
			/* numeric characters */
			for (int i = '0'; i <= '9'; i++) {
				DONT_NEED_ENCODING.set(i);
			}
			/* special chars */
			DONT_NEED_ENCODING.set(' ');
			DONT_NEED_ENCODING.set('-');
			DONT_NEED_ENCODING.set('_');
			DONT_NEED_ENCODING.set('.');
			DONT_NEED_ENCODING.set('*');
		}

		private static String encode(String s, String enc) throws UnsupportedEncodingException {

			boolean needToChange = false;
			boolean wroteUnencodedChar = false;
			int maxBytesPerChar = 10; // rather arbitrary limit, but safe for
										// now
			StringBuilder out = new StringBuilder(s.length());
			ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);

			OutputStreamWriter writer = new OutputStreamWriter(buf, enc);

			for (int i = 0; i < s.length(); i++) {
				int c = s.charAt(i);

				if (DONT_NEED_ENCODING.get(c)) {
					if (c == ' ') {
						c = '+';
						needToChange = true;
					}
					out.append((char) c);
					wroteUnencodedChar = true;
				} else {
					// convert to external encoding before hex conversion
					do {
						try {
							if (wroteUnencodedChar) {
								// Something already written to the output
								// stream so need to reset the stream
								writer = new OutputStreamWriter(buf, enc);
								wroteUnencodedChar = false;
							}
							writer.write(c);
							/*
							 * If this character represents the start of a
							 * Unicode Supplementary Character, then transform
							 * the sequence properly by slurping over the low
							 * surrogate, too
							 */
							if (c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length()) {
								int d = s.charAt(i + 1);
								if (d >= 0xDC00 && d <= 0xDFFF) {
									writer.write(d);
									i++;
								}
							}
							writer.flush();
						} catch (IOException e) {
							buf.reset();
							continue;
						}
						byte[] ba = buf.toByteArray();

						for (byte b : ba) {
							out.append('%');
							char ch = Character.forDigit((b >> 4) & 0xF, 16);
							// converting to use uppercase letter as part of
							// the
							// hex value if ch is a letter.
							if (Character.isLetter(ch)) {
								ch -= CASE_DIFF;
							}
							out.append(ch);
							ch = Character.forDigit(b & 0xF, 16);
							if (Character.isLetter(ch)) {
								ch -= CASE_DIFF;
							}
							out.append(ch);
						}
						buf.reset();
						needToChange = true;
					} while (false);
				}
			}
			return (needToChange ? out.toString() : s);
		}
	}

	private static class URLDecoder_JDK {

		private static String decode(String s, String enc) throws UnsupportedEncodingException {

			boolean needToChange = false;
			StringBuilder sb = new StringBuilder();
			int numChars = s.length();
			int i = 0;

			if (enc.length() == 0) {
				throw new UnsupportedEncodingException("Invalid encoding parameter");
			}

			while (i < numChars) {
				char c = s.charAt(i);
				switch (c) {
				case '+':
					sb.append(' ');
					i++;
					needToChange = true;
					break;
				case '%':
					try {
						// (numChars-i)/3 is an upper bound for the number
						// of remaining bytes
						byte[] bytes = new byte[(numChars - i) / 3];
						int pos = 0;

							while (((i + 2) < numChars) && (c == '%')) {
								bytes[pos++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
								i += 3;
								if (i < numChars) {
									c = s.charAt(i);
								}
							}
							// A trailing, incomplete byte encoding such as
							// "%x" will cause an exception to be thrown
							if ((i < numChars) && (c == '%')) {
								throw new IllegalArgumentException("Incomplete trailing escape pattern");
							}

							sb.append(new String(bytes, 0, pos, enc));
							needToChange = true;

					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Illegal escape pattern - " + e.getMessage());
					}
					break;
				default:
					sb.append(c);
					i++;
					break;
				}
			}

			return (needToChange ? sb.toString() : s);
		}
	}

	public static byte[] toByteArray(String hex32String) {
		byte[] byteArry = new byte[16];

		if (hex32String.length() == 32) {
			for (int i = 0; i < byteArry.length; i++) {
				String hexByte = hex32String.substring(i * 2, (i * 2) + 2);
				byteArry[i] = (byte) Integer.parseInt(hexByte, 16);
			}

			return byteArry;
		}

		return null;
	}

	/**
	 * Remove characters that may be embedded in a TextArea.
	 * 
	 * @param value
	 * @return string without special characters.
	 */
	public static String sanitizeHTMLTextArea(String value) {
		StringBuilder sb = new StringBuilder(value.length());

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			switch (c) {
			case '<':
			case '>':
				break;

			default:
				sb.append(c);
			}
		}

		return sb.toString();
	}

	public static String sanitize(String input) {
		return sanitize(input, true);
	}

	/**
	 * Remove HTML characters that might affect the display of the viewer.
	 * 
	 * @param input
	 * @return the sanitized input
	 */
	public static String sanitize(String input, boolean urlEncode) {
		if (input == null) {
			return null;
		}

		// first, remove characters that may affect the html
		String sanitize = removeUnsafeCharactersForHTMLEmbedding(input);

		// next, encode
		if (urlEncode) {
			sanitize = encodeUtf8(sanitize);
		}

		return sanitize;
	}

	public static final double toDouble(String string) {
		return isEmpty(string) ? 0d : Double.parseDouble(string);
	}

	/**
	 * Convenience method for finding the index of the 'nth' char.
	 * 
	 * 
	 * @param s
	 *            - the string to indexOf()
	 * @param c
	 *            - the char to look for
	 * @param n
	 *            - the occurrence count
	 * @return returns the location in the String of the 'nth' occurrence of the
	 *         specified char
	 */
	public static int indexOfNthChar(String s, char c, int n) {
		if (n <= 0) {
			return -1;
		}
		int start = -1;
		for (int i = 0; i < n; i++) {
			start = s.indexOf((int) c, start + 1);
			if (-1 == start) {
				break;
			}
		}
		return start;
	}

	/**
	 * This allows command URLs to be normalized by stripping off the path
	 * segments beyond the given maximum.
	 * 
	 * @param requestURI
	 * @param maxPathSegments
	 * @return the URI cut before the slash that would start the next segment
	 */
	public static String stripMaxPathSegments(String requestURI, int maxPathSegments) {
		int index = indexOfNthChar(requestURI, '/', maxPathSegments + 1);
		if (index >= 0) {
			requestURI = requestURI.substring(0, index);
		}
		return requestURI;
	}

	/**
	 * Returns a byte array with Gzip compressed string
	 * 
	 * @param str
	 *            - your string ;)
	 * 
	 * @return terse byte array
	 */
	public static byte[] squeeze(String str) {
		if (str == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes("UTF-8"));
			gzip.close();
			return out.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the string decompressed from Gzip data
	 * 
	 * @param compressed
	 *            the compressed data
	 * @return the uncompressed data
	 */
	public static String expand(byte[] compressed) {
		if (compressed == null) {
			return null;
		}
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(compressed);
			GZIPInputStream gs = new GZIPInputStream(in);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			final int IO_BUFFER_SIZE = /* 1KB */1*1024;
			StreamCopier.copy(gs, baos, IO_BUFFER_SIZE);
			baos.close();

			byte[] uncompressed = baos.toByteArray();
			return new String(uncompressed, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true iff the specified character should be encoded.
	 * 
	 * @param c
	 *            the character to check.
	 * @return true iff the character should be encoded.
	 */
	public static boolean needsEncoding(char c) {
		return (!URLEncoder_JDK.DONT_NEED_ENCODING.get(c));

	}

	public static String removeNonAlphaNum(String biztxn) {
		if (biztxn == null)
			return null;
		return biztxn.replaceAll("[^a-zA-Z0-9]", "");
	}
}
