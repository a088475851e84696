/*
 * Defines a binary wire format for capture data: a Streamable names the Format that reads and
 * writes it, and Format supplies length-prefixed helpers for byte arrays and UTF-8 strings. Arrays
 * and long strings carry an int length, short strings a short length, and a negative length
 * encodes null. Strings written with a size limit are cut and end with "...", and writeAnyString
 * prefixes a type tag so readAnyString knows which length width follows.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Streamable {

	public Format getStreamFormat();

	public static abstract class Format {

		static final String STRING_ENCODING = "UTF-8";

		/**
		 * Subclasses call this first; passing an object whose format is a different Format
		 * instance is rejected by identity, not by equals.
		 */
		protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
			if (streamable.getStreamFormat() != this)
				throw new IllegalArgumentException();
		}

		protected void write(Streamable streamable, DataOutput out) throws IOException {
			if (streamable.getStreamFormat() != this)
				throw new IllegalArgumentException();
		}

		/**
		 * Counts the bytes writeArray emits for a non-null array: a four-byte length plus the
		 * data, so 10 bytes of data take 14.
		 */
		public static int arrayLength(byte[] data) {
			int l = data.length;
			return 4 + l;
		}

		public static void writeArray(DataOutput out, byte[] data) throws IOException {
			if (null == data) {
				// A length of -1 stands for null, and readArray turns any negative length back
				// into null.
				out.writeInt(-1);
			}
			else {
				out.writeInt(data.length);
				out.write(data);
			}
		}

		public static byte[] readArray(DataInput in) throws IOException {
			int len = in.readInt();
			byte[] ret = null;
			if (len >= 0) {
				ret = readBytes(in, len);
			}
			return ret;
		}

		private static final int READ_CHUNK_SIZE = 64 * 1024;

		/**
		 * Reads up to 64 KB directly; larger lengths are read in 64 KB pieces so a huge length
		 * from a damaged stream fails at end of input instead of allocating the whole buffer
		 * first. For 150000 bytes the loop reads 65536, 65536 and then 18928.
		 */
		private static byte[] readBytes(DataInput in, int len) throws IOException {
			if (len <= READ_CHUNK_SIZE) {
				byte[] bytes = new byte[len];
				in.readFully(bytes);
				return bytes;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream(READ_CHUNK_SIZE);
			byte[] chunk = new byte[READ_CHUNK_SIZE];
			int remaining = len;
			while (remaining > 0) {
				int n = Math.min(remaining, chunk.length);
				in.readFully(chunk, 0, n);
				buf.write(chunk, 0, n);
				remaining -= n;
			}
			return buf.toByteArray();
		}

		private static void writeShortString(DataOutput out, byte[] stringData, int maxLen) throws IOException {
			if (null == stringData) {
				out.writeShort(-1);
			}
			else {
				// A limit of zero or less means no limit beyond what a short length can hold.
				if (maxLen <= 0) {
					maxLen = Short.MAX_VALUE;
				}
				else {
					maxLen = Math.min(maxLen, Short.MAX_VALUE);
				}

				// Data at or over the limit is cut to limit minus three bytes plus "...", so the
				// written length is exactly the limit: 10 bytes with limit 8 give length 8, five
				// data bytes and "...".
				if (stringData.length >= maxLen) {
					out.writeShort(maxLen);
					out.write(stringData, 0, maxLen - TRUNC_STR.length);
					out.write(TRUNC_STR);
				}
				else {
					out.writeShort(stringData.length);
					out.write(stringData);
				}
			}
		}

		private static void writeLongString(DataOutput out, byte[] stringData, int maxLen) throws IOException {
			if (null == stringData) {
				out.writeInt(-1);
			}
			else {
				// Unlike the short form, a non-positive limit leaves long strings uncut.
				if (maxLen <= 0 || stringData.length < maxLen) {
					out.writeInt(stringData.length);
					out.write(stringData);
				}
				else {
					out.writeInt(maxLen);
					out.write(stringData, 0, maxLen - TRUNC_STR.length);
					out.write(TRUNC_STR);
				}
			}
		}

		public static void writeShortString(DataOutput out, String str, int maxLen) throws IOException {
			writeShortString(out, StringByteEncoder.getUtf8Bytes(str), maxLen);
		}

		public static void writeShortString(DataOutput out, String str) throws IOException {
			writeShortString(out, StringByteEncoder.getUtf8Bytes(str), -1);
		}

		public static void writeLongString(DataOutput out, String str, int maxLen) throws IOException {
			writeLongString(out, StringByteEncoder.getUtf8Bytes(str), maxLen);
		}

		public static void writeLongString(DataOutput out, String str) throws IOException {
			writeLongString(out, StringByteEncoder.getUtf8Bytes(str), -1);
		}


		public static void writeAnyString(DataOutput out, String str, int maxLen) throws IOException {
			if (null == str) {
				out.writeByte(TYPE_STRING);

				writeShortString(out, str, maxLen);
			}
			else {
				byte[] stringData = StringByteEncoder.getUtf8Bytes(str);

				final int length = stringData.length;

				// The long form is picked only for 32767 or more bytes with no limit below 32767;
				// 40000 bytes with no limit get tag 19 and an int length, while with limit 1000
				// they get tag 20 and are cut to 1000.
				if (length >= Short.MAX_VALUE && (maxLen <= 0 || maxLen >= Short.MAX_VALUE)) {
					out.writeByte(TYPE_LONG_STRING);
					writeLongString(out, stringData, maxLen);
				}
				else {
					out.writeByte(TYPE_STRING);
					writeShortString(out, stringData, maxLen);
				}
			}
		}

		public static void writeAnyString(DataOutput out, String str) throws IOException {
			writeAnyString(out, str, -1);
		}


		public static int maxStringLength(String str) {
			// Upper bound on the bytes writeAnyString produces: 3 for null (tag and short length),
			// else 5 for tag and int length plus 7 more plus 3 per char, since one Java char never
			// needs more than 3 UTF-8 bytes.
			return null == str ? 3 : 5 + ((1+2+1+3) + 3 * str.length());
		}

		public static String readLongString(DataInput in) throws IOException {
			String ret = null;
			int len = in.readInt();
			if (len >= 0) {
				byte[] bytes = readBytes(in, len);
				ret = new String(bytes, "UTF-8");
			}
			return ret;
		}


		public static String readShortString(DataInput in) throws IOException {
			String ret = null;
			// The short is read signed, so the -1 written for null comes back negative and yields
			// null.
			int len = in.readShort();
			if (len >= 0) {
				byte[] bytes = new byte[len];
				in.readFully(bytes);
				ret = new String(bytes, "UTF-8");
			}
			return ret;
		}


		public static String readAnyString(DataInput in) throws IOException {
			byte type = in.readByte();
			switch (type) {
				case Streamable.Format.TYPE_LONG_STRING:
					return readLongString(in);
				case Streamable.Format.TYPE_STRING:
					return readShortString(in);
				default:
					// Any tag other than the two string types means the stream is out of step with
					// the writer.
					throw new IOException("Invalid string type: " + type);
			}
		}

		static final byte TYPE_LONG_STRING = 19;
		static final byte TYPE_STRING = 20;
		/**
		 * The truncation marker; its byte count is subtracted from the limit before the marker is
		 * appended.
		 */
		public static final byte[] TRUNC_STR = StringByteEncoder.getUtf8Bytes("...");
	}
}
