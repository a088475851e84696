package com.melsaro.diagnostics.common.io;

import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Writes multi-byte values most significant byte first (network order, as DataOutputStream does)
 * into the inherited buffer; writes do not check capacity, so overrunning the fixed size fails
 * with an array index exception.
 */
public class BigEndianFixedByteArrayDataOutputStream extends FixedByteArrayDataOutputStream {
	public BigEndianFixedByteArrayDataOutputStream(int size) {
		super(size);
	}

	@Override
	public void writeShort(int v) throws IOException {
		buf[pos++] = (byte) ((v >>> 8) & 0xFF);
		buf[pos++] = (byte) ((v >>> 0) & 0xFF);
	}

	@Override
	public void writeChar(int v) throws IOException {
		buf[pos++] = (byte) ((v >>> 8) & 0xFF);
		buf[pos++] = (byte) ((v >>> 0) & 0xFF);
	}

	@Override
	public void writeInt(int v) throws IOException {
		writeIntAtIndex(pos, v);
		pos += 4;
	}

	@Override
	public void writeIntAtIndex(int index, int v) throws IOException {
		buf[index++] = (byte) ((v >>> 24) & 0xFF);
		buf[index++] = (byte) ((v >>> 16) & 0xFF);
		buf[index++] = (byte) ((v >>> 8) & 0xFF);
		buf[index++] = (byte) ((v >>> 0) & 0xFF);
	}

	@Override
	public int readIntAtIndex(int index) throws IOException {
		return ((buf[index++] & 0xFF) << 24) + ((buf[index++] & 0xFF) << 16)
				+ ((buf[index++] & 0xFF) << 8)
				+ ((buf[index++] & 0xFF) << 0);
	}

	@Override
	public long readLongAtIndex(int index) throws IOException {
		// The top byte is not masked, so its sign carries into bit 63.
		return (((long) buf[index++]) << 56)
				+ (((long) (0xFF & buf[index++])) << 48)
				+ (((long) (0xFF & buf[index++])) << 40)
				+ (((long) (0xFF & buf[index++])) << 32)
				+ (((long) (0xFF & buf[index++])) << 24)
				+ (((long) (0xFF & buf[index++])) << 16)
				+ (((long) (0xFF & buf[index++])) << 8)
				+ ((long) (0xFF & buf[index++]));
	}

	@Override
	public void writeLong(long v) throws IOException {
		buf[pos++] = (byte) ((v >>> 56) & 0xFF);
		buf[pos++] = (byte) ((v >>> 48) & 0xFF);
		buf[pos++] = (byte) ((v >>> 40) & 0xFF);
		buf[pos++] = (byte) ((v >>> 32) & 0xFF);
		buf[pos++] = (byte) ((v >>> 24) & 0xFF);
		buf[pos++] = (byte) ((v >>> 16) & 0xFF);
		buf[pos++] = (byte) ((v >>> 8) & 0xFF);
		buf[pos++] = (byte) ((v >>> 0) & 0xFF);
	}

	@Override
	public void writeChars(String s) throws IOException {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			writeChar(s.charAt(i));
		}
	}

	/**
	 * Modified UTF-8 with a big-endian two-byte length prefix, the layout DataInput.readUTF
	 * reads.
	 */
	@Override
	public void writeUTF(String str) throws IOException {
		int strlen = str.length();
		int utflen = 0;
		int c;

		for (int i = 0; i < strlen; i++) {
			c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		if (utflen > 65535)
			throw new UTFDataFormatException();

		writeShort(utflen);

		for (int i = 0; i < strlen; i++) {
			c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				buf[pos++] = (byte) c;
			} else if (c > 0x07FF) {
				buf[pos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				buf[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				buf[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} else {
				buf[pos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				buf[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
		}
	}
}
