package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.LinkedList;

/**
 * Provide an asynchronous execution thread.
 * 
 */
public class UpdateHandler extends Thread {

	/**
	 * Lazily created under the class lock in getHandler; every caller shares this one thread.
	 */
	private static UpdateHandler handler = null;
	private static int numHandlers = 0;

	private LinkedList<Runnable> queue = new LinkedList<Runnable>();

	/**
	 * Fetch a default invocation of {@link UpdateHandler}
	 * 
	 * @return a static, default, invocation of UpdateHandler.
	 */
	public static synchronized UpdateHandler getHandler() {
		if (handler == null) {
			handler = new UpdateHandler("DefaultUpdateHandler");
		}
		return handler;
	}

	/**
	 * Create and return a new instance of {@link UpdateHandler}
	 * 
	 * @return the newly created instance of UpdateHandler.
	 */
	public static synchronized UpdateHandler createNewHandler() {
		// Names count up from UpdateThread-0 and are never reused within a run.
		String name = "UpdateThread-" + numHandlers;
		numHandlers++;
		return new UpdateHandler(name);
	}

	private UpdateHandler(String name) {
		super(name);
		// Daemon, so a waiting handler never keeps the JVM alive; tasks still queued at exit may
		// never run.
		setDaemon(true);
		// The thread starts in the constructor, so handle can be called as soon as an instance is
		// returned.
		start();
	}

	/**
	 * Handle a new execution by placing it on the queue.
	 * 
	 * @param r
	 *            - the {@link Runnable} execution unit to be queued.
	 */
	public void handle(Runnable r) {
		synchronized (queue) {
			queue.add(r);
			// Wakes the worker if it is waiting on an empty queue; add and notify share one lock
			// so no wakeup is lost.
			queue.notify();
		}
	}

	/**
	 * Run this thread, taking a new Runnable from the queue and executing it.
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		Runnable toHandle = null;

		while (true) {
			synchronized (queue) {
				if (queue.size() <= 0) {
					try {
						queue.wait();
					} catch (InterruptedException ie) {
						/* If we got interrupted lets silently ignore that */
					}
				}

				// Rechecked because wait can return on interrupt or spuriously with the queue
				// still empty.
				if (queue.size() <= 0) {
					continue;
				}
				toHandle = queue.removeFirst();
			}
			try {
				// Runs outside the queue lock so handle is not blocked while a task executes;
				// tasks run one at a time in FIFO order.
				toHandle.run();
			} catch (Throwable uhOh) {
				String message = "Caught unhandled exception while executing an asynchronous task.";
				// Any Throwable is logged and swallowed so one failing task does not end the
				// worker loop.
				LoggerManager.severe(ReflectionHelper.getPackageName(getClass()), message, uhOh);
			}
			toHandle = null;
		}
	}
}
