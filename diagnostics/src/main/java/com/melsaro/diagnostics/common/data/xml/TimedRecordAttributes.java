package com.melsaro.diagnostics.common.data.xml;

/**
 *
 * This class holds TimedRecord type data - i.e. data with time span attributes - such as min, max, count, etc.
 *    This class is a base class that is extended by specific Timed record types such as ServerRequestAttributes.
 * 
 * This class does NOT include tag name attributes such as time, active, or frozen - those are added to the subclasses,
 *    because not all timed record types have all tags.
 * 
 */
public abstract class TimedRecordAttributes
{
	public String name;
	public long timestamp;
	public long count;
	public double value;
	public double min;
	public double max;

	/**
	 * value is in milliseconds; e.g. 2.5 ms gives 2500 microseconds. The long cast truncates
	 * toward zero and is not clamped.
	 */
	public long getValueMicros() { 
		long valueMicros = (long) (value * 1000);
		return valueMicros; 
	}

	public int getMinMicros() { 
		return limitMicros(min); 
	}

	public int getMaxMicros() { 
		return limitMicros(max); 
	}

	// Converts milliseconds to microseconds, clamped to the int range
	private int limitMicros(double millisValue) {
		double microsValue = 1000.0 * millisValue;
		if(microsValue < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		else if(microsValue > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		else
		{
			return (int) microsValue;
		}
	}

	/**
	 * Subclasses decide which fields a record needs before it is used.
	 */
	abstract boolean isValid();

	@Override
	public String toString() {
		 return  "TimedRecordAttributes: name=" + name + ",timestamp=" + timestamp + ",count=" + count + ",value=" + value + ",min=" + min + ",max=" + max;
	} 

}
