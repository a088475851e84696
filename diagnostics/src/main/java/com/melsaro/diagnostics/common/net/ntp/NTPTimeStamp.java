/*
 * Converts between java.util.Date values and 8-byte NTP timestamps, each object keeping the date,
 * the seconds, the fraction and the bytes together. The Date constructor encodes, and the
 * byte-array constructor decodes, both measuring from the 1900 GMT instant set up in the static
 * block.
 */
package com.melsaro.diagnostics.common.net.ntp;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

//  RFC1305 time stamp: 8 bytes, big endian.
//  Bytes 0..3 hold the seconds since 1900-01-01 00:00 GMT,
//  bytes 4..7 hold the fraction of a second in units of 1/2^32.
public class NTPTimeStamp {
	private static Date startOfCentury;

	private long integerPart; // seconds

	private long fractionalPart; // 1/4294967296 ths of a second (1 << 32)

	private byte []data = new byte[8];

	private Date date;

	/**
	 * Maps a signed byte to 0..255, so -1 becomes 255.
	 */
	private int toUnsigned(byte b) {
		int bb = (int) b;
		if (bb < 0) {
			bb = 256 + bb;
		}
		return bb;
	}

	static {
		Calendar cal = new GregorianCalendar(1900, Calendar.JANUARY, 1, 0, 0, 0);
		cal.setTimeZone(new SimpleTimeZone(0, "GMT"));
		startOfCentury = cal.getTime();
	}

	private static final byte []emptyArray = { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0 };

	static final NTPTimeStamp zero = new NTPTimeStamp(emptyArray);

	/**
	 * Only the eight bytes are compared, not the stored dates.
	 */
	boolean equals(NTPTimeStamp ts) {
		boolean value = true;
		byte []tsData = ts.getData();
		for (int i = 0; i <= 7; i++) {
			if (data[i] != tsData[i]) {
				value = false;
			}
		}
		return value;
	}

	public String toString() {
		return "" + date + " + " + fractionalPart + "/" + 4294967296L;
	}

	byte [] getData() {
		return data;
	}

	Date getTime() {
		return (date);
	}

	NTPTimeStamp() {
		this(new Date());
	}

	NTPTimeStamp(Date date) {
		this.date = date;

		long msSinceStartOfCentury = date.getTime() - startOfCentury.getTime();

		// Worked example for the fraction: a 500 ms remainder gives 500 * 4294967296 / 1000 =
		// 2147483648, which is half a second.
		integerPart = msSinceStartOfCentury / 1000;

		// (msSinceStartOfCentury % 1000) is the milliseconds component
		fractionalPart = (msSinceStartOfCentury % 1000) * (4294967296L) / 1000;

		long temp = integerPart;
		// Writes the lowest byte at index 3 and moves left, which gives big-endian order.
		for (int i = 3; i >= 0; i--) {
			data[i] = (byte) (temp % 256);
			temp = temp / 256;
		}

		temp = fractionalPart;
		for (int i = 7; i >= 4; i--) {
			data[i] = (byte) (temp % 256);
			temp = temp / 256;
		}
	}

	NTPTimeStamp(byte []data) {
		// The array passed in is kept as it is, not copied.
		this.data = data;

		integerPart = 0;
		for (int i = 0; i <= 3; i++) {
			integerPart = (256 * integerPart) + toUnsigned(data[i]);
		}

		fractionalPart = 0;
		for (int i = 4; i <= 7; i++) {
			fractionalPart = (256 * fractionalPart) + toUnsigned(data[i]);
		}

		// The reverse of the fraction step: 2147483648 * 1000 / 4294967296 gives 500 ms, and
		// anything below a millisecond is dropped.
		long msSinceStartOfCentury = (integerPart * 1000) + (fractionalPart * 1000) / 4294967296L;

		date = new Date(msSinceStartOfCentury + startOfCentury.getTime());
	}

}
