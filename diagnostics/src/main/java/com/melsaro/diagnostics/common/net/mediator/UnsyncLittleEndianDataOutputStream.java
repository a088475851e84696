package com.melsaro.diagnostics.common.net.mediator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The unsynchronized DataOutput of UnsyncBigEndianDataOutputStream with least significant byte
 * first, for peers that read in little-endian order. Floats, doubles, chars and the writeUTF
 * length follow the same order.
 */
public class UnsyncLittleEndianDataOutputStream extends UnsyncBigEndianDataOutputStream {

	public UnsyncLittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void writeShort(int v) throws IOException {
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
	}

	@Override
	public void writeInt(int v) throws IOException {
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 24) & 0xFF);
	}

	@Override
	public void writeLong(long v) throws IOException {
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}
}
