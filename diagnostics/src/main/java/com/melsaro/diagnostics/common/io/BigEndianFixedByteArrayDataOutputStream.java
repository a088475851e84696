package com.melsaro.diagnostics.common.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
	 * reads; more than 65535 encoded bytes are refused with a UTFDataFormatException.
	 */
	@Override
	public void writeUTF(String str) throws IOException {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream(str.length() + 2);
		new DataOutputStream(encoded).writeUTF(str);
		encoded.writeTo(this);
	}
}
