/*
 * Describes the time window of a query: a granularity name, a start and an end in milliseconds,
 * and a flag for the entire granularity. Long.MAX_VALUE in start or end means unset. Such a range
 * counts as empty, and the unset value is left out of getQueryParameters. The range can be written
 * to and read from the writable stream in a fixed field order. updateTimeRange widens it to cover
 * data ranges. The transient real start and end times are used only for getDurationSeconds.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IDataTimeRange;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class QueryTimeRange implements IWritable {

	private static final long serialVersionUID = -1669525274766694101L;
	private String granularityName;
	private boolean entireGranularity = false;
	private long startTime;
	private long endTime;

	public static QueryTimeRange createDefaultTimeRange() {
		// Both ends unset, so this range is empty and renders as "[name='first']".
		return new QueryTimeRange("first", Long.MAX_VALUE, Long.MAX_VALUE, false );
	}

	/**
	 * Not serialized and not part of write, so these are zero after reading from a stream.
	 */
	private transient long realStartTime;
	private transient long realEndTime;

	public QueryTimeRange() {
		startTime = Long.MAX_VALUE;
		endTime = Long.MAX_VALUE;
	}

	public QueryTimeRange(DataIn input) throws IOException {
		// Fields are read in the order write emits them; the boolean is present only from version
		// 6.
		byte version = input.readAndCheckVersion(this);
		granularityName = input.readAnyString();
		startTime = input.readMillisecondTimestamp();
		endTime = input.readMillisecondTimestamp();
		if (version >= 6)
			entireGranularity = input.readBoolean();
	}

	@Override
	public Class getWritableClass() {
		return getClass();
	}

	public void write(DataOut output) throws IOException {
		output.writeCycloneVersion(2);
		output.writeAnyString(granularityName, "granularityName");
		output.writeLong(startTime, "startTime");
		output.writeLong(endTime, "endtime");
		if (output.getTargetRelease() >= 6)
			output.writeBoolean(entireGranularity, "entireGranularity");
	}

	private QueryTimeRange(String granularityName, long startTime, long endTime, boolean entireGranularity) {
		this.granularityName = granularityName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.entireGranularity = entireGranularity;
	}

	public String getGranularityName() {
		return granularityName;
	}

	public void setGranularityName(String granularityName) {
		this.granularityName = granularityName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getRealStartTime() {
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime) {
		this.realStartTime = realStartTime;
	}

	public long getRealEndTime() {
		return realEndTime;
	}

	public void setRealEndTime(long realEndTime) {
		this.realEndTime = realEndTime;
	}

	@Override
	public String toString() {
		return "granularityName=" + granularityName + ",startTime=" + startTime
				+ ",endTime=" + endTime;
	}

	/**
	 * Unset ends and a false entire flag are left out: granularity "5m" with start 1000 and no end
	 * gives "[name='5m',start='1000']".
	 */
	public String getQueryParameters() {
		return "[name='" + getGranularityName()+ "'" 
			+ (Long.MAX_VALUE != startTime ? (",start='" + startTime + "'"): "")
			+ (Long.MAX_VALUE != endTime ? (",end='" + endTime + "'"): "")
			+ (entireGranularity ? (",entire='true'"): "")
			+ "]";
	}

	public void setEntireGranularity(boolean entireGranularity) {
		this.entireGranularity = entireGranularity;
	}

	public boolean isEntireGranularity() {
		return entireGranularity;
	}

	/**
	 * Widens this range to cover a valid other range and ignores invalid ones. From unset, 1000 to
	 * 2000 gives 1000 to 2000; a later 500 to 1500 gives 500 to 2000.
	 */
	public void updateTimeRange(IDataTimeRange dtr) {
		long otherStart = dtr.getStartTime();
		long otherEnd = dtr.getEndTime();

		if (isValid(otherStart, otherEnd)) {
			if (startTime > otherStart)
				startTime = otherStart;
			if (Long.MAX_VALUE == endTime || endTime < otherEnd)
				endTime = otherEnd;
		}
	}

	/**
	 * Valid needs a positive start, a set end, and an end no earlier than the start.
	 */
	private static boolean isValid(long start, long end) {
		return start > 0 && end < Long.MAX_VALUE && end >= start;
	}

	public boolean isValid() {
		return isValid(startTime, endTime);
	}

	public boolean isEmpty() {
		return Long.MAX_VALUE == startTime || Long.MAX_VALUE == endTime;
	}

	public boolean isOnlineCacheGranularity() {
		return "5m".equals(granularityName) || "first".equals(granularityName);
	}
	
	/**
	 * The end counts as included: real times 0 and 59999 give (59999 - 0 + 1) / 1000 = 60 seconds.
	 */
	public long getDurationSeconds() {
		return (getRealEndTime() - getRealStartTime() + 1) / 1000;
	}

}
