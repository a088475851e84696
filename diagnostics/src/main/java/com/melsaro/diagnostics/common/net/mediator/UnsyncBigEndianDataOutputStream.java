package com.melsaro.diagnostics.common.net.mediator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutput onto an OutputStream, most significant byte first, in the layout DataOutputStream
 * writes; unlike DataOutputStream nothing is synchronized, so one thread owns a stream. Every
 * multi-byte value goes through writeShort, writeChar, writeInt or writeLong, which a subclass
 * may override to change the byte order.
 */
public class UnsyncBigEndianDataOutputStream extends FilterOutputStream implements DataOutput {

	public UnsyncBigEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}

	public void writeByte(int v) throws IOException {
		out.write(v);
	}

	public void writeShort(int v) throws IOException {
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 0) & 0xFF);
	}

	public void writeChar(int v) throws IOException {
		writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		out.write((v >>> 24) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 0) & 0xFF);
	}

	public void writeLong(long v) throws IOException {
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Each char keeps only its low eight bits.
	 */
	public void writeBytes(String s) throws IOException {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			out.write((byte) s.charAt(i));
		}
	}

	public void writeChars(String s) throws IOException {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			writeChar(s.charAt(i));
		}
	}

	/**
	 * Modified UTF-8 after a two-byte length written by writeShort; char 0 takes two bytes, and
	 * more than 65535 encoded bytes are refused with a UTFDataFormatException.
	 */
	public void writeUTF(String str) throws IOException {
		// DataOutputStream does the encoding; only its big-endian length is replaced.
		ByteArrayOutputStream encoded = new ByteArrayOutputStream(str.length() + 2);
		new DataOutputStream(encoded).writeUTF(str);
		byte[] bytes = encoded.toByteArray();
		writeShort(bytes.length - 2);
		out.write(bytes, 2, bytes.length - 2);
	}
}
