package com.melsaro.diagnostics.common.scripting.groovy;

/**
 * Helpers for writing Groovy script text.
 */
public final class GroovyUtil {

	private GroovyUtil() {
	}

	/**
	 * Escapes text for use inside a double-quoted Groovy string: backslash, double quote and '$'
	 * (which would start a GString expression) get a backslash, and line breaks and tabs become their
	 * escape sequences, so the script reads back exactly the given text.
	 */
	public static String escapeForScriptBinding(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\':
				case '"':
				case '$':
					sb.append('\\').append(c);
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
