/*
 * Snapshot of the JVM's total and free heap, with the wall-clock time in milliseconds, taken when
 * the object is constructed.
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;

public class HeapInfo implements Serializable
{
	public long total;
	public long free;
	public double time;
	
	public HeapInfo() 
	{
		Runtime r = Runtime.getRuntime();
		
		total = r.totalMemory();
		free  = r.freeMemory();
		// The millisecond count is stored in a double field, so toString prints it in
		// floating-point form.
		time  = System.currentTimeMillis();
		
	}
	
	public String toString()
	{
		return "Time: " + time + "    Heap total: " + total + ", free: " + free;
	}
	

}
