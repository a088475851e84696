package com.melsaro.diagnostics.common.util;

/*
 * Wrapper class for boolean so that it can
 * be passed by reference.
 */
public class MutableBoolean
{
	private boolean value = false;
	
	/**
	 * The accessors are synchronized, so a value set on one thread is visible to readers on
	 * others.
	 */
	public MutableBoolean(boolean initalValue)
	{
		this.value = initalValue;
	}
	
	public synchronized boolean booleanValue()
	{
		return value;
	}
	
	public synchronized void setValue(boolean value)
	{
		this.value = value;
	}
}
