package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Single JVM shutdown hook that runs the registered events one after another in list order.
 */
public class OrderedShutdownManager extends Thread
{
	private static OrderedShutdownManager singleManager = null;

	private final LinkedList<ShutdownEvent> hooks = new LinkedList<ShutdownEvent>();

	public static synchronized OrderedShutdownManager getManager()
	{
		// The first call creates the manager and registers it with the runtime; later calls return
		// the same instance.
		if (singleManager == null)
		{
			singleManager = new OrderedShutdownManager();
			try
			{
				Runtime.getRuntime().addShutdownHook(singleManager);
			}
			catch (Throwable t)
			{
				LoggerManager.debug("com.melsaro.opal.util", "Unable to add shutdown hook, pre-1.3 JVM ?");
			}
		}

		return singleManager;
	}

	public OrderedShutdownManager()
	{
		super("Runtime shutdown Thread");
	}

	/** 
	 * Registers a new shutdown hook.
	 */
	public void addShutdownHook(ShutdownEvent toAdd)
	{
		synchronized(hooks)
		{
			// Keeps the list ordered by compareTo. A new event goes before the first hook that it
			// ranks ahead of; ties stay in arrival order unless the reverse comparison is
			// positive.
			if (hooks.size() > 0)
			{
				for (ListIterator<ShutdownEvent> i = hooks.listIterator(); i.hasNext();)
				{
					ShutdownEvent hook = i.next();
					int comp = hook.compareTo(toAdd);

					if (comp == 0)
					{
						// equal one way, so try the reverse comparison

						comp = toAdd.compareTo(hook);
						if (comp > 0)
						{
							// i.previous() will return hook
							i.previous();

							// insert before hook
							i.add(toAdd);

							return;
						}
					}
					else if (comp < 0)
					{
						// i.previous() will return hook
						i.previous();

						// insert before hook
						i.add(toAdd);

						return;
					}
				}
			}

			// no insertion point found, or there are no events - add to end of list

			hooks.add(toAdd);
		}
	}

	public void run()
	{
		ShutdownEvent hookList[];

		synchronized(hooks)
		{
			// Snapshot under the lock, so hooks added during shutdown do not disturb the
			// iteration.
			hookList = hooks.toArray(new ShutdownEvent[hooks.size()]);
		}

		for (ShutdownEvent aHookList : hookList)
		{
			try
			{
				aHookList.run();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	public interface ShutdownEvent extends Runnable, Comparable<ShutdownEvent>
	{
	}
}
