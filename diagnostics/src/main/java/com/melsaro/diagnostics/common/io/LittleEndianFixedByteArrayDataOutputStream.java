/*
 * Writes primitive values and strings into the inherited buffer `buf` lowest byte first, advancing
 * the shared `pos` cursor by the number of bytes each call stores. The `AtIndex` methods instead
 * write or read four or eight bytes at an absolute offset and leave `pos` untouched, so a value
 * can be patched or read back after later data has been written.
 */
package com.melsaro.diagnostics.common.io;

import java.io.IOException;
import java.io.UTFDataFormatException;

public class LittleEndianFixedByteArrayDataOutputStream extends FixedByteArrayDataOutputStream {
	public LittleEndianFixedByteArrayDataOutputStream(int size) {
		super(size);
	}

	@Override
	public void writeShort(int v) throws IOException {
		// Only the low 16 bits of `v` are kept: for example 0x1234 is stored as 0x34 then 0x12.
		buf[pos++] = (byte) ((v >>> 0) & 0xFF);
		buf[pos++] = (byte) ((v >>> 8) & 0xFF);
	}

	@Override
	public void writeChar(int v) throws IOException {
		buf[pos++] = (byte) ((v >>> 0) & 0xFF);
		buf[pos++] = (byte) ((v >>> 8) & 0xFF);
	}

	@Override
	public void writeInt(int v) throws IOException {
		buf[pos++] = (byte) ((v >>> 0) & 0xFF);
		buf[pos++] = (byte) ((v >>> 8) & 0xFF);
		buf[pos++] = (byte) ((v >>> 16) & 0xFF);
		buf[pos++] = (byte) ((v >>> 24) & 0xFF);
	}

	@Override
	public void writeIntAtIndex(int index, int v) throws IOException {
		buf[index++] = (byte) ((v >>> 0) & 0xFF);
		buf[index++] = (byte) ((v >>> 8) & 0xFF);
		buf[index++] = (byte) ((v >>> 16) & 0xFF);
		buf[index++] = (byte) ((v >>> 24) & 0xFF);
	}

	@Override
	public int readIntAtIndex(int index) throws IOException {
		// Reassembles the int from four bytes, low byte first: bytes 0x78, 0x56, 0x34, 0x12 give
		// 0x12345678. Each byte is masked to 0..255 so a negative byte cannot spread its sign
		// bits.
		return ((buf[index++] & 0xFF) << 0) + ((buf[index++] & 0xFF) << 8)
				+ ((buf[index++] & 0xFF) << 16)
				+ ((buf[index++] & 0xFF) << 24);
	}

	@Override
	public long readLongAtIndex(int index) throws IOException {
		// The top byte is left unmasked because shifting its long value left by 56 pushes any
		// sign-extension bits out of the 64-bit result.
		return ((long) (0xFF & buf[index++]) << 0)
				+ (((long) (0xFF & buf[index++])) << 8)
				+ (((long) (0xFF & buf[index++])) << 16)
				+ (((long) (0xFF & buf[index++])) << 24)
				+ (((long) (0xFF & buf[index++])) << 32)
				+ (((long) (0xFF & buf[index++])) << 40)
				+ (((long) (0xFF & buf[index++])) << 48)
				+ (((long) buf[index++]) << 56);
	}

	@Override
	public void writeLong(long v) throws IOException {
		buf[pos++] = (byte) ((v >>> 0) & 0xFF);
		buf[pos++] = (byte) ((v >>> 8) & 0xFF);
		buf[pos++] = (byte) ((v >>> 16) & 0xFF);
		buf[pos++] = (byte) ((v >>> 24) & 0xFF);
		buf[pos++] = (byte) ((v >>> 32) & 0xFF);
		buf[pos++] = (byte) ((v >>> 40) & 0xFF);
		buf[pos++] = (byte) ((v >>> 48) & 0xFF);
		buf[pos++] = (byte) ((v >>> 56) & 0xFF);
	}

	@Override
	public void writeChars(String s) throws IOException {
		// Each char becomes two bytes, low byte first, and no length is written ahead of them.
		int len = s.length();
		for (int i = 0; i < len; i++) {
			int v = (int) s.charAt(i);
			buf[pos++] = (byte) ((v >>> 0) & 0xFF);
			buf[pos++] = (byte) ((v >>> 8) & 0xFF);
		}
	}

	@Override
	public void writeUTF(String str) throws IOException {
		// Encodes the string as a two-byte length followed by modified UTF-8, which takes one byte
		// for 0x0001..0x007F, two bytes for 0x0000 and 0x0080..0x07FF, and three bytes above that.
		int strlen = str.length();
		int utflen = 0;
		int c;

		char[] charr = new char[strlen];
		str.getChars(0, strlen, charr, 0);

		// The first pass only sizes the output so that the length prefix can be written before the
		// encoded bytes.
		for (int i = 0; i < strlen; i++) {
			c = (int) charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		// A count above 65535 does not fit in the two-byte prefix. The exception is thrown before
		// any byte is stored, so `pos` is unchanged.
		if (utflen > 65535)
			throw new UTFDataFormatException();

		// Unlike `DataOutputStream.writeUTF`, this writes the length prefix low byte first.
		buf[pos++] = (byte) ((utflen >>> 0) & 0xFF);
		buf[pos++] = (byte) ((utflen >>> 8) & 0xFF);

		for (int i = 0; i < strlen; i++) {
			c = (int) charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				buf[pos++] = (byte) c;
			} else if (c > 0x07FF) {
				// Three-byte form: 0x20AC becomes 0xE2, 0x82, 0xAC.
				buf[pos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				buf[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				buf[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} else {
				// Two-byte form: 0x00E9 becomes 0xC3, 0xA9, and char 0 becomes 0xC0, 0x80, so no
				// zero byte is ever written.
				buf[pos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				buf[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
		}
	}
}
