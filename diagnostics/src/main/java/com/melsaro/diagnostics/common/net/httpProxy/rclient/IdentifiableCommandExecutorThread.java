/*
 * Daemon worker thread that records which Runnable it is executing, so it can be listed by key
 * with a description of its current work. Each instance takes the next sequential id from a
 * class-wide counter. The owner calls setCurrentlyRunning before a task, may toggle setIdle while
 * it waits, and calls clearCurrentlyRunning afterwards. The two guarded calls throw
 * IllegalStateException when given a Runnable other than the current one. When run ends, even by
 * an exception, the record is reset.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.httpProxy.rserver.KeyedDescribable;

class IdentifiableCommandExecutorThread extends Thread implements KeyedDescribable
{
	private final int uniqueId;
	private boolean idle;
	private volatile Runnable currentlyRunning = null;

	public IdentifiableCommandExecutorThread(Runnable runnable)
	{
		super(runnable);
		setDaemon(true);
		uniqueId = assignUniqueId();
		setName("DHTTP command executor " + uniqueId);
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

	public static synchronized int assignUniqueId()
	{
		return ++upto;
	}

	public Object getKey()
	{
		return "DHTTP command executor #" + uniqueId;
	}

	public String getDescription()
	{
		// The volatile field is read once into a local, so a concurrent clear cannot turn it null
		// between the null check and toString.
		Runnable r = currentlyRunning;

		if (r == null)
			return "Idle (unassigned)";

		return r.toString();
	}

}
