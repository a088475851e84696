package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class InfrequentEventScheduler implements Comparable<InfrequentEventScheduler> {
	protected static final boolean DEBUG_EVENTS = false;

	/**
	 * Longest sleep accepted from a single pass over the events; longer
	 * requests fall back to the background thread's reset sleep time.
	 */
	private static final long MAX_SLEEP_TIME = 1200000;

	/**
	 * Whether the message about a request to sleep for longer than the
	 * threshold time has already been logged at info level.
	 */
	private static volatile boolean warnSleepLogged = false;

	/**
	 * Whether the message about a request to sleep for less than zero,
	 * indicating a massive time change, has already been logged at info level.
	 */
	private static volatile boolean negativeSleepLogged = false;
	
    /**
     * When probes need to delay their startup, they set this to the amount of time in msec to delay startup
     * of the background thread.
     */
    private static volatile int backgroundThreadDelayMs = 0;
    public static void setBackgroundThreadDelay(int timeMs) {
        if (timeMs >= 0) {
            backgroundThreadDelayMs = timeMs;
        }
    }
    
	/**
	 * Keeps track of ALL schedulers instantiated even those with no work.
	 */
	protected static final WeakHashMap<InfrequentEventScheduler, Object> openSchedulers =
		new WeakHashMap<InfrequentEventScheduler, Object>();

	/**
	 * Return all open InfrequentEventSchedulers. Returns even idle schedulers
	 * with no work.
	 */
	public static Collection<InfrequentEventScheduler> getOpenSchedulers() {
		// Builds a fresh list under the lock so callers can iterate and sort without holding
		// openSchedulers; the result is ordered by name, then identity hash.
		ArrayList<InfrequentEventScheduler> schedulers = new ArrayList<InfrequentEventScheduler>();
		synchronized (openSchedulers) {
            for (InfrequentEventScheduler ies : openSchedulers.keySet()) {
                if (ies != null) {
                    schedulers.add(ies);
                }
            }
		}
		Collections.sort(schedulers);
		return schedulers;
	}

	/**
	 * Checks if an open scheduler with the given name has been created. Return
	 * true if no open schedulers exist with that name.
	 * 
	 * @param name the scheduler name to look for
	 * @return true if no open scheduler has that name
	 */
	public static boolean isInvalidScheduler(String name) {
		synchronized (openSchedulers) {
            for (InfrequentEventScheduler ies : openSchedulers.keySet()) {
                // Matches on toString(), which is the scheduler name, so two schedulers with the
                // same name are indistinguishable here.
                if (ies != null && ies.toString().equals(name)) { return false; }
            }
        }
        return true;
	}
	
	/**
	 * Name for the shared instance.
	 */
	public static final String SHARED_INFREQUENT_EVENT_SCHEDULER = "shared InfrequentEventScheduler";

	/** Used as a background thread to run infrequent events. */
	private static InfrequentEventScheduler sharedInstance = new InfrequentEventScheduler(
			SHARED_INFREQUENT_EVENT_SCHEDULER, 5);

	/** Runs the the events on a background thread. */
	private BackgroundThread backgroundThread;

	/**
	 * Contains all active but not cancelled events. Synchronized on this when
	 * not in the {@link #runEvents()} method. Null if not in use (no active
	 * events)
	 */
	private Map<VisibleEvent, Event> activeSet;

	/**
	 * The name fo this scheduler, used as the thread name.
	 */
	private final String name;
	/**
	 * The priority of this scheduler.
	 */
	private final int priority;

	/** These are used solely for diagnostic purposes. */
	private String state;
	private String substate;
	private long lastStateChange;

	public static InfrequentEventScheduler getSharedInstance() {
		return sharedInstance;
	}

	/**
	 * Create a dedicated instance
	 * 
	 * @param threadName -
	 *            the name to give the dedicated thread.
	 * @param priority -
	 *            the priority to assign the thread.
	 */
	public static InfrequentEventScheduler createDedicatedInstance(
			String threadName, int priority) {
		InfrequentEventScheduler ies = new InfrequentEventScheduler(threadName,
				priority);
		addToOpenSchedulers(ies);
		return ies;
	}

	protected InfrequentEventScheduler(String threadName, int priority) {
		// Registers the shared instance, not this one; while the shared instance itself is being
		// built this passes null, which WeakHashMap accepts as a key, hence the null checks when
		// iterating.
		addToOpenSchedulers(sharedInstance);
		backgroundThread = null;
		activeSet = null;
		state = "Constructed";
		substate = "";
		lastStateChange = System.currentTimeMillis();
		// NOTE: if you copy this and create a new scheduler type here, do not
		// register it with the JVM
		name = threadName;
		this.priority = priority;

		// Makes sure the Arrays class is loaded ahead of its use.
		Class<Arrays> dummy = Arrays.class;
	}

	public synchronized int getNumberOfActiveEvents() {
		return (activeSet == null) ? 0 : activeSet.size();
	}

	public synchronized List<VisibleEvent> getCopyOfActiveEvents() {
		if (activeSet == null) { return Collections.emptyList(); }
		return (List<VisibleEvent>) new ArrayList<VisibleEvent>(activeSet.keySet());
	}

	@Override
	public String toString() {
		return name;
	}

	public int compareTo(InfrequentEventScheduler o) {
		// Same-named schedulers must not compare as equal or sorting would treat distinct
		// instances as duplicates; the identity-hash difference can overflow for large hash values
		// and then gives an inconsistent order.
		int result = name.compareTo(o.name);
		if (result == 0) {
			// same name: fall back to a comparison based on the identity hash code
			return System.identityHashCode(o) - System.identityHashCode(this);
		} else {
			return result;
		}

	}

	public synchronized void wakeup() {
		if (backgroundThread != null) {
			// The background thread waits on its own monitor, so notify must be issued while
			// holding that monitor.
			synchronized (backgroundThread) {
				backgroundThread.notify();
			}
		}
	}

	protected static void addToOpenSchedulers(InfrequentEventScheduler scheduler) {
		synchronized (openSchedulers) {
			openSchedulers.put(scheduler, new Object());
		}
	}

	public boolean hasEvent() {
		return (activeSet != null && !activeSet.isEmpty());
	}

	public static interface VisibleEvent {
		String getDescription();

		int getUniqueishId();

		long getMillisBetweenCalls();

		boolean getIsAligned();

		long getLastRunStarted();

		long getLastRunDuration();

		long getNextRun();

		void requestImmediateRun();

		long getTotalDuration();

		long getCountExecutions();

	}

	/**
	 * <p>
	 * A handle to a scheduled event. Objects of this type must implement the
	 * {@link Object#equals(Object)} and {@link Object#hashCode()} methods so
	 * that they can be used in a hash set.
	 * </p>
	 * 
	 */
	protected static class Event implements VisibleEvent {
		/**
		 * The underlying runnable object that this {@link Event Event} instance
		 * holds.
		 */
		public final Runnable runnable;
		/**
		 * The amount of time to wait between each call to the
		 * {@link #runnable runnable}'s
		 * {@link Runnable#run() run}() method,
		 * expressed in milliseconds.
		 */
		public final long millisBetweenCalls;
		/**
		 * If true, then try to figure run so as to align it to clock boundaries
		 */
		private final boolean aligned;

		/**
		 * The time that the next run of the runnable is desired.
		 */
		private long nextRun;

		/**
		 * The start time of the last run.
		 */
		private volatile long lastRunStarted;
		private volatile long lastRunDuration;

		private volatile long totalDuration;
		private volatile long countExecutions;

		/**
		 * Creates an {@link Event Event} handle with the supplied parameters.
		 */
		protected Event(Runnable run, int secondsBetweenCalls,
				boolean aligned, long nextRun) {
			if (null == run) { throw new NullPointerException(); }
			this.runnable = run;
			// Multiplying by 1000L widens before the multiply, so large second counts cannot
			// overflow int; for example 1800 seconds gives 1,800,000 ms.
			this.millisBetweenCalls = secondsBetweenCalls * 1000L;
			this.aligned = aligned;
			setNextRun(nextRun);
		}

		public long getMillisBetweenCalls() {
			return millisBetweenCalls;
		}

		public boolean getIsAligned() {
			return aligned;
		}

		public long getLastRunStarted() {
			return lastRunStarted;
		}

		/**
		 * @return Returns the lastRunDuration.
		 */
		public long getLastRunDuration() {
			return lastRunDuration;
		}

		/** Returns the system identity hash code for the contained runnable. */
		public int hashCode() {
			// Hash and equality both use only the runnable's identity, so a throwaway Event built
			// around the same runnable finds the stored one in activeSet, as removeEvent relies
			// on.
			return System.identityHashCode(runnable);
		}

		/**
		 * Returns true if the runnable of the passed object is equal to the
		 * referenced runnable of this Event. Note not the EXACT same event
		 * object must be passed in.
		 */
		public boolean equals(Object obj) {
			// Casts without a type check, so comparing against a non-Event throws
			// ClassCastException rather than returning false.
			return ((Event) obj).runnable == runnable;
		}

		protected void run() {
			try {
				long start = System.currentTimeMillis();
                this.lastRunStarted = start;
                this.runnable.run();
                long duration = System.currentTimeMillis() - start;
                this.lastRunDuration = duration;
				countExecutions++;
                totalDuration += duration;

			} catch (ThreadDeath td) {
				// ThreadDeath is rethrown so a stop request still ends the thread; every other
				// failure is logged at level 1 and the scheduler keeps running.
				throw td;
			} catch (Throwable e) {
				LoggerManager.log(InfrequentEventScheduler.class.getName(),
						1, "While running rare event: " + runnable,
						e);
			}
		}

		public long getNextRun() {
			return nextRun;
		}

		public void requestImmediateRun() {
			// -1 is earlier than any current time, so the next pass sees the event as due; with
			// alignment it rounds to zero, which is still due.
			setNextRun(-1L);
		}

		public void setNextRun(long nextRun) {
			if (aligned) {
				// Rounds down to a multiple of the period; for a 60,000 ms period, 125,000 becomes
				// 120,000, so aligned events land on clock boundaries.
				this.nextRun = (nextRun / millisBetweenCalls) * millisBetweenCalls;
			} else {
				this.nextRun = nextRun;
			}

		}

		public String getDescription() {
			return runnable.toString();
		}

		public int getUniqueishId() {
			return System.identityHashCode(runnable);
		}

		public long getTotalDuration() {
			return totalDuration;
		}

		public long getCountExecutions() {
			return countExecutions;
		}
	}

	protected Event createEvent(Runnable r, int sec, boolean aligned, long nextRun) {
		return new Event(r, sec, aligned, nextRun);
	}

	public VisibleEvent addEvent(VisibleEvent task) {
		if (task instanceof Event) {
			Event event = (Event) task;
			// Re-adds the same runnable with the period converted back to whole seconds and an
			// immediate first run; an existing entry for that runnable is replaced.
			return addEvent(event.runnable, (int) (task
					.getMillisBetweenCalls() / 1000), task.getIsAligned(), -1);
		} else {
			return null;
		}
	}

	/**
	 * @see #addEvent(Runnable,int,boolean,long)
	 */
	public synchronized VisibleEvent addEvent(Runnable run,
			int averageSecondsBetweenCalls) {
		return addEvent(run, averageSecondsBetweenCalls, false, -1L);
	}

	/**
	 * Adds an event to be executed this one queue in a background thread.
	 * 
	 * @param run
	 *            the runnable to have be execute in the background thread.
	 * @param averageSecondsBetweenCalls
	 *            the number of seconds between calls to Runnable's
	 *            {@link Runnable#run() run}" method. This cannot be <= 0.
	 * @return A handle to the scheduled event. Use {@link #removeEvent(VisibleEvent)}
	 *         to cancel the event
	 */
	public synchronized VisibleEvent addEvent(Runnable run,
			int averageSecondsBetweenCalls, boolean aligned, long firstRunTimeMillis) {
		// A zero period would make runThisEvent reschedule at "now" forever and the thread would
		// never sleep.
		if (averageSecondsBetweenCalls <= 0) { throw new IllegalArgumentException(
				"<=0 seconds requested between 'infrequent' event calls"); }

		if (activeSet == null) {
			activeSet = new HashMap<VisibleEvent, Event>();
		}
		Event e = createEvent(run, averageSecondsBetweenCalls, aligned, firstRunTimeMillis);
		activeSet.put(e, e);

		// A dead or absent thread is replaced rather than restarted, since a Java thread cannot be
		// started twice.
		if (backgroundThread != null && backgroundThread.isAlive()) {
			synchronized (backgroundThread) {
				// newEvents makes the thread skip its next sleep so the new event's first run is
				// considered straight away, even if the notify arrives before the wait.
				backgroundThread.newEvents++;
				backgroundThread.notify();
			}
		} else {
			/**
			 * Keep a reference so we can notify it that the event list has
			 * changed.
			 */
			backgroundThread = new BackgroundThread();

			DiagnosticsThreads.register(backgroundThread);
			backgroundThread.start();
		}

		return e;
	}

	protected void changeState(String newState, String newSubstate) {
		state = newState;
		substate = newSubstate;
		lastStateChange = System.currentTimeMillis();
	}

	public synchronized boolean isAlive() {
		return (backgroundThread != null && backgroundThread.isAlive());
	}

	public synchronized String getState() {
		String prefix = "";
		if (backgroundThread == null) {
			return "[Not started]";
		} else if (!backgroundThread.isAlive()) {
			return "[Not alive]";
		} else {
			long delta = System.currentTimeMillis() - lastStateChange;
			// Negative isn't a real value, the user doesn't want a negative 1
			// minute.
			if (delta < 0) {
				delta = -delta;
			}
			return prefix + state + substate + " (for "
					+ NumberFormat.getIntegerInstance().format(delta) + "ms)";
		}
	}

	/**
	 * Removes an event from this scheduler with the given handle. If no equal
	 * event exists in the scheduler, then this method does nothing.
	 */
	public void removeEvent(VisibleEvent task) {
		removeEvent(((Event) task).runnable);
	}

	/**
	 * Removes an event from this scheduler with the given handle. If no equal
	 * event exists in the scheduler, then this method does nothing.
	 */
	public synchronized void removeEvent(Runnable runnable) {
		if (activeSet == null) {
			return; // Short-circuit
		}
		// The period and time of this key do not matter: equality is by runnable identity only.
		Event key = createEvent(runnable, -1, false, -1);
		activeSet.remove(key);
		if (activeSet.isEmpty() && backgroundThread != null) {
			Thread t = backgroundThread;
			// Clearing the field first is the shutdown signal: the thread returns when it sees
			// backgroundThread no longer equals itself, then is woken so it notices promptly.
			backgroundThread = null;
			synchronized (t) {
				t.notify();
			}
			// Release memory
			activeSet = null;
		}
	}

	/** Returns the number of milliseconds this engine should sleep. */
	private long runEvents() {
		long now = System.currentTimeMillis();

		Event[] copy;
		synchronized (this) {
			// Copy into temp, so we can allow inner removeEvent().
			if (null == activeSet) {
				// Runs outside the scheduler lock on a snapshot so events may call removeEvent or
				// addEvent without deadlock or concurrent modification.
				copy = new Event[] {};
			} else {
				copy = activeSet.values().toArray(new Event[activeSet.size()]);
			}
		}

		// Due events run in order of their scheduled time, earliest first.
		Arrays.sort(copy, NEXT_RUN_COMPARATOR);
		long earliestNextEvent = Long.MAX_VALUE;
		for (Event event : copy) {
			long next = runThisEvent(event, now);
			if (next < earliestNextEvent) {
				earliestNextEvent = next;
			}
		}

		// With no events this returns Long.MAX_VALUE minus now, which exceeds MAX_SLEEP_TIME and
		// so becomes the reset sleep.
		return earliestNextEvent - now;
	}

	/**
	 * 
	 * @param e the event to run if it is due
	 * @param now the current time in milliseconds
	 * @return the next run time after running if necessary
	 */
	protected long runThisEvent(Event e, long now) {
		// The next run is based on the pass start time, not on completion, so a long-running event
		// can be due again as soon as it finishes.
		if (now >= e.getNextRun()) {
			// Run now, and max to next run maxSleeps past now. Handle
			// potential overlaps of long running events.

			String eventClass = e.runnable.toString();
			changeState("in event loop - running: ", eventClass);

			e.run();

			changeState("in event loop - completed event: ", eventClass);

			e.setNextRun(now + e.millisBetweenCalls);
		} else { // if our next event is greater that our current time plus wait
			// time, lower it. 
			if(e.getNextRun() > now + e.millisBetweenCalls)
				e.setNextRun(now + e.millisBetweenCalls);
		}
		return e.getNextRun();
	}

	public static boolean isSharedThread() {
		return (Thread.currentThread() == sharedInstance.backgroundThread);
	}

	private class BackgroundThread extends Thread {
		// if this is incremented, it means someone has added to the stack
		// therefore we need to set the loop to just start over again
		private int newEvents = 0;
		private static final int RESET_SLEEP_TIME = 60000;

		BackgroundThread() {
			super(name);
			setPriority(priority);
			this.setDaemon(true);
			// no need to start this thread unless there's an event
		}

		@Override
		public void run() {
			changeState("run starting", "");
			delayIfRequired();

			while (true) {
				synchronized (InfrequentEventScheduler.this) {
					// If the backgroundThread has been set to null, then we
					// must be shutting down.
					if (backgroundThread != this) { return; }
					changeState("in runEvents loop", "begin loop");
				}
				long maxSleep = runEvents();
				// A negative sleep means an event was due in the past, usually after the clock
				// jumped; only the first occurrence logs at info level (3), later ones at debug
				// (5).
				if (maxSleep < 0) {
					LoggerManager.log(InfrequentEventScheduler.class.getName(),
							negativeSleepLogged ? 5 : 3,
							this + " re-running due to apparent time "
									+ "adjustment of " + maxSleep + " ms");
					negativeSleepLogged = true;
					maxSleep = 0;
				}
				synchronized (InfrequentEventScheduler.this) {
					// Rechecks shutdown after running events, because an event may have removed
					// the last event and stopped this thread.
					if (backgroundThread != this) { return; }
				}
				if (maxSleep > MAX_SLEEP_TIME) {
					LoggerManager.log(InfrequentEventScheduler.class.getName(),
							warnSleepLogged ? 5 : 3, this
									+ " requested to sleep for " + maxSleep
									+ " ms, " + "using " + RESET_SLEEP_TIME
									+ " instead (only logged at " + "info once)");
					warnSleepLogged = true;
					maxSleep = RESET_SLEEP_TIME;
				}

				try {

					synchronized (this) {
						// A zero sleep or events added during the pass restart the loop without
						// waiting; newEvents is then cleared under the same lock that addEvent
						// increments it under.
						if (newEvents > 0 || maxSleep == 0) {
							// at this point, another thread has added to the
							// events and we should re-run this
							// thread starting from the top
						} else {
							InfrequentEventScheduler.this.state = "sleeping";
							InfrequentEventScheduler.this.substate = "";
							// holds the expected wake-up time while sleeping
							InfrequentEventScheduler.this.lastStateChange = maxSleep + System.currentTimeMillis();
							wait(maxSleep);
							changeState("awoken", "");
						}
						newEvents = 0;
					}

				} catch (InterruptedException e) {
					// just loop back around
				}
			}
		}

        private void delayIfRequired() {
            int delayMs = backgroundThreadDelayMs;
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                    // Only the shared scheduler logs the end of the delay, so dedicated threads do
                    // not repeat the message.
                    if (InfrequentEventScheduler.this == InfrequentEventScheduler.getSharedInstance()) {
                        String msg = "Probe initialization delay of " + delayMs + "ms has elapsed";
                        LoggerManager.log(InfrequentEventScheduler.class.getName(), 3, msg);
                    }
                } catch (InterruptedException ie) {
                }
            }
        }
	}

	public static final Comparator<VisibleEvent> NEXT_RUN_COMPARATOR = new Comparator<VisibleEvent>() {
		public int compare(VisibleEvent e1, VisibleEvent e2) {
			if (e1.getNextRun() > e2.getNextRun()) {
				return 1;
			} else if (e1.getNextRun() < e2.getNextRun()) {
				return -1;
			} else {
				return 0;
			}
		}
	};

}
