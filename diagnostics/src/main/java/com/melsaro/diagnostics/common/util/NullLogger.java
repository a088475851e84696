package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;

/**
 * A no-op simple logger implementation.
 */
public class NullLogger implements Logger
{
	public void debug(Object message)
	{
		//no operation
	}

	public void debug(Object message, Throwable ex)
	{
		//no operation
	}

	public void dev(Object message)
	{
		//no operation
	}

	public void info(Object message)
	{
		//no operation
	}

	public void log(int logLevel, Object message)
	{
		//no operation
	}

	public void log(int logLevel, Object message, Throwable ex)
	{
		//no operation
	}

	public void severe(Object message, Throwable ex)
	{
		//no operation
	}

	public void severe(Object message)
	{
		//no operation
	}

	public void warning(Object message, Throwable ex)
	{
		//no operation
	}

	public void warning(Object message)
	{
		//no operation
	}

	public boolean isEnabledFor(int logLevel)
	{
		// Reports every level as disabled, so callers that check first skip building their
		// messages.
		return false;
	}


	public void io(Object message) 
	{
		//no operation
	}
}
