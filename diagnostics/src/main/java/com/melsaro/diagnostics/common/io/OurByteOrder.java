/*
 * Models the two byte orders as singletons, each tagged by a 16-bit marker. The marker is written
 * as two bytes, high byte first, and `read` maps those two bytes back to a singleton, rejecting
 * anything else. The order can also be chosen through the `data.byte.order` property or detected
 * from the platform.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class OurByteOrder {
	/**
	 * The markers serialize to different byte pairs: 0x01, 0x00 for little endian and 0x00, 0x01
	 * for big endian.
	 */
	public static final OurByteOrder LITTLE_ENDIAN = new OurByteOrder((short)0x0100);
	public static final OurByteOrder BIG_ENDIAN = new OurByteOrder((short)0x0001);
	private short byteOrder;

	private OurByteOrder(short byteOrder) {
		this.byteOrder = byteOrder;
	}

	public short getByteOrder() {
		return byteOrder;
	}

    public String toString() {
    	if (this == BIG_ENDIAN) return "Big Endian";
    	
    	return "Little Endian";
    }
    
	public void write(DataOutput out) throws IOException {
		// `write(int)` keeps only the low 8 bits, so shifting right by 8 emits the high byte and
		// the unshifted value emits the low byte.
		out.write(byteOrder >>> 8);
		out.write(byteOrder >>> 0);
	}

	public void write(OutputStream out) throws IOException {
		out.write(byteOrder >>> 8);
		out.write(byteOrder >>> 0);
	}

	public static OurByteOrder read(DataInput in) throws IOException {
		// `readByte` is signed, but valid markers contain only 0 and 1 bytes; any other pair fails
		// to match in `getByteOrder` and throws.
		short byteOrder = (short) ((in.readByte() << 8) + (in.readByte() << 0));
		return getByteOrder(byteOrder);
	}

	/**
	 * Returns the shared instances, so callers such as `toString` can compare orders with `==`.
	 */
	public static OurByteOrder getByteOrder(int byteOrder) {
		if (byteOrder == BIG_ENDIAN.byteOrder)
			return BIG_ENDIAN;
		else if (byteOrder == LITTLE_ENDIAN.byteOrder)
			return LITTLE_ENDIAN;
		else
			throw new IllegalArgumentException("" + byteOrder);
	}

	public static OurByteOrder getByteOrder(PropertiesUtil properties) throws IllegalArgumentException {
		// `big_endian` and `little_endian` are matched ignoring case, but `auto`, which is also
		// the default, must match exactly. Any other value throws.
		String byteOrderString = properties.getProperty("data.byte.order", "auto");
		if (byteOrderString.equalsIgnoreCase("big_endian"))
			return OurByteOrder.BIG_ENDIAN;
		else if (byteOrderString.equalsIgnoreCase("little_endian"))
			return OurByteOrder.LITTLE_ENDIAN;
		else if (byteOrderString.equals("auto"))
            return getNativeByteOrder();
        else
			throw new IllegalArgumentException(byteOrderString);
	}

	public static OurByteOrder getNativeByteOrder() {
        // Any `Throwable` raised while detecting the native order makes the method fall back to
        // big endian.
        try {
			NativeOrderCheck check = new NativeOrderCheck();
			return check.order;
		} catch (Throwable t){
			return BIG_ENDIAN;
		}
	}
}
