/*
 * Slows down and counts each call, and logs when too many arrive in one fixed time window. Each
 * govern call records a hit through checkThroughput, which updates the window index and count
 * under the object's lock. When a window's hits pass MAX_HITS, a severe message goes to a daily
 * infrequent logger and govern returns true. The settings are read at construction and again
 * whenever the properties listener calls propertiesChanged.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import org.eclipse.jetty.server.Request;

public class AuthenticationThrottle implements DynamicPropertiesUtil.Listener
{
	private long sleepTime;

	long TIME_PERIOD;
	long MAX_HITS;

	long currentCount = 0;
	long currentTimePeriod = 0;

	@PicoConstructor
	public AuthenticationThrottle(PropertiesUtil properties)
	{
		// Settings are loaded before the listener is registered, so the fields hold values before
		// the first govern call. The argument must be a DynamicPropertiesUtil.
		propertiesChanged((DynamicPropertiesUtil) properties);
		((DynamicPropertiesUtil) properties).addListener(this, 600000 /* 10 minutes */);
	}

	public boolean govern(Request request)
	{
		boolean throughputExceeded = false;
		if (checkThroughput())
		{
			InfrequentLogger.getInfrequentLogger(Loggers.WEBSERVER, "auth", InfrequentLogger.DAILY)
					.severe("Too many authentication failures detected (more than " + MAX_HITS + " hits in " + (TIME_PERIOD / 1000) + "s)");
			throughputExceeded = true;
		}


		try
			{
				// Every call is delayed, whether or not the limit was passed. An interrupt only
				// ends the wait early.
				Thread.sleep(sleepTime);
			}
		catch (InterruptedException e)
			{
			}

		return throughputExceeded;
	}

	private boolean checkThroughput()
	{
		// This is the index of the fixed window. With the default period of 86,400,000 ms, every
		// call in the same day-long span gets the same index.
		final long now = System.currentTimeMillis() / TIME_PERIOD;
		boolean ret = false;
		synchronized (this)
		{
			if (currentTimePeriod == now)
			{
				currentCount++;
				if (currentCount > MAX_HITS)
				{
					ret = true;
					// The count restarts after a report. With MAX_HITS at 1000, the 1001st hit
					// returns true, and the next true comes only after another 1001 hits.
					currentCount = 0;
				}

			}
			else
			{
				currentTimePeriod = now;
				currentCount = 1;
			}
		}
		return ret;
	}

	public void propertiesChanged(final DynamicPropertiesUtil p)
	{
		sleepTime = p.getTimeDurationProperty_nolog("authentication.throttle.sleeptime", 2000);
		TIME_PERIOD = p.getTimeDurationProperty_nolog("authentication.throttle.notifier.timeperiod", 1000 * 60 * 60 * 24); //Default to 24 hours
		MAX_HITS = p.getProperty_nolog("authentication.throttle.notifier.hits", 1000);
	}

	public void propertiesScanned(final DynamicPropertiesUtil p)
	{
	}
}
