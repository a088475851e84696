/*
 * Produces random identifiers by calling java.util.UUID through reflection, packing its two 64-bit
 * halves into 16 bytes, encoding those with B64Code and passing the characters through
 * makeCharsSafeForUID, which drops trailing '=' and swaps '+' and '/'. The volatile failure field
 * is the only shared state.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.io.BigEndianFixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;

import java.lang.reflect.Method;

/**
 * 
 * Generates random UUIDs encoded as URL-safe base64 strings.
 * java.util.UUID is looked up reflectively; if that fails once,
 * every later call throws an UnsupportedOperationException.
 *
 */
public class UniqueIdGenerator {
	
	private static volatile Throwable lookupFailure = null;

	public static String randomUUID() {
		if (lookupFailure == null) {
			try {
				Class uuid_class = Class.forName("java.util.UUID");
				Method random_uuid_method = uuid_class.getDeclaredMethod("randomUUID");
				Object uuid = random_uuid_method.invoke(null);
				long msb = ((Long) uuid_class.getDeclaredMethod("getMostSignificantBits").invoke(uuid)).longValue();
				long lsb = ((Long) uuid_class.getDeclaredMethod("getLeastSignificantBits").invoke(uuid)).longValue();

				FixedByteArrayDataOutputStream baos = new BigEndianFixedByteArrayDataOutputStream(16);
				baos.writeLong(msb);
				baos.writeLong(lsb);
				char[] chars = B64Code.encode(baos.getByteArray());
				return makeCharsSafeForUID(chars);
			} catch (Throwable t) {
				// Any throwable is kept, including one raised while encoding, so every later call
				// skips the attempt.
				lookupFailure = t;
			}
		}
		throw new UnsupportedOperationException(lookupFailure);

	}
	
	/**
	 * Strips trailing base64 padding and replaces '+' and '/' with '-' and '_'.
	 */
	public static String makeCharsSafeForUID(char[] chars) {
		// chars must be non-empty, or the index below throws.
		int sub = chars.length;
		if (chars[sub - 1] == '=') {
			sub--;
		}
		// At most two '=' are dropped; for example "ab+/==" becomes "ab-_". The array is rewritten
		// in place.
		if (chars[sub - 1] == '=') {
			sub--;
		}
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '+') {
				chars[i] = '-';
			} else if (chars[i] == '/') {
				chars[i] = '_';
			}
		}
		return new String(chars, 0, sub);
	}

	public static void main(String[] args) {
		for (int i = 0; i < 100; i++) {
			System.out.println(randomUUID());
		}
	}

}
