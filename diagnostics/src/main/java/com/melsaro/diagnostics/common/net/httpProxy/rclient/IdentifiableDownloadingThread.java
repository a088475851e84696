/*
 * Daemon downloader thread that tracks its current Runnable and an idle flag, and describes itself
 * under a sequential numeric key. setCurrentlyRunning starts a unit of work. setIdle and
 * clearCurrentlyRunning accept only that same Runnable and otherwise throw IllegalStateException.
 * getUniqueId returns -1 for any other Runnable. The finally block in run resets the record when
 * the thread ends.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.httpProxy.rserver.KeyedDescribable;

class IdentifiableDownloadingThread extends Thread implements KeyedDescribable
{
	private final int uniqueId;
	private boolean idle;
	private volatile Runnable currentlyRunning = null;

	public IdentifiableDownloadingThread(Runnable runnable)
	{
		super(runnable);
		setDaemon(true);
		uniqueId = assignUniqueId();
		setName("RHTTP downloader (general) " + uniqueId);
	}

	synchronized void setCurrentlyRunning(Runnable r)
	{
		currentlyRunning = r;
		idle = false;
	}

	synchronized void clearCurrentlyRunning(Runnable r)
	{
		if (currentlyRunning == r)
		{
			currentlyRunning = null;
			idle = false;
		}
		else
		{
			throw new IllegalStateException();
		}
	}

	public void run()
	{
		try
		{
			super.run();
		}
		finally
		{
			synchronized (this)
			{
				currentlyRunning = null;
				idle = false;
			}
		}
	}

	// synchronized not worthwhile.
	int getUniqueId(Runnable r)
	{
		if (currentlyRunning == r)
		{
			return uniqueId;
		}
		else
		{
			return -1;
		}
	}

	// not synchronized purposely
	boolean isIdle()
	{
		return idle;
	}

	// not synchronized purposely
	boolean isCurrentlyRunning(Runnable r)
	{
		return currentlyRunning == r;
	}

	public synchronized void setIdle(Runnable r, boolean val)
	{
		if (currentlyRunning == r)
		{
			idle = val;
		}
		else
		{
			throw new IllegalStateException();
		}
	}

	static int upto = 0;

	/**
	 * Ids start at 1 and rise; the lock on the class gives distinct ids to threads constructed at
	 * the same time.
	 */
	public static synchronized int assignUniqueId()
	{
		return ++upto;
	}

	public Object getKey()
	{
		return "RHTTP downloader #" + uniqueId;
	}

	public String getDescription()
	{
		// Reading the field once keeps the null check and toString on the same object.
		Runnable r = currentlyRunning;

		if (r == null)
			return "Idle (unassigned)";

		return r.toString();
	}
}
