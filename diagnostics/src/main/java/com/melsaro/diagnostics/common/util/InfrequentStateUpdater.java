package com.melsaro.diagnostics.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Entry point for updating state on an infrequent basis.   The state updated depends on the key specified.
* Updates to the state are specified to occur at a maximum of once per timeout interval.   Updates within the
* timeout interval will cause the state update to fail.
*/
public class InfrequentStateUpdater
{

	/**
	* Provide a means of tracking state, but not recording those updates unless they exceed a threshold.
	*/
	public static class InfrequentStateImpl
	{
		private final String resetKey;
		private final long timeoutMillis;
		private long lastActionMillis;

		// Stats
		private long timeOfFirstAction = Long.MIN_VALUE;
		private long timeOfLastUpdateStatus = Long.MIN_VALUE;

		InfrequentStateImpl(String resetKey, long timeoutMillis)
		{
			this.resetKey = resetKey;
			this.timeoutMillis = timeoutMillis;
			// Long.MIN_VALUE marks a state that has never acted; reset() puts it back to this
			// value.
			lastActionMillis = Long.MIN_VALUE;
		}

		/**
		 * A state is disposable only once it has acted and its timeout has passed since then.
		 * Once-only states (timeout Long.MAX_VALUE) and states that never acted are kept, so the
		 * Cleaner cannot forget a once-only action.
		 */
		public boolean isDisposable(long currentTimeMillis)
		{
			return (Long.MAX_VALUE != timeoutMillis) &&
				(Long.MIN_VALUE != lastActionMillis)
				&&
				(currentTimeMillis >= (lastActionMillis + timeoutMillis));
		} 
		
		private synchronized boolean _updateStatus()
		{
			boolean shouldAct;
			
			timeOfLastUpdateStatus = System.currentTimeMillis();
			if (Long.MAX_VALUE == timeoutMillis)
			{
				// With a Long.MAX_VALUE timeout, only the first call ever acts, unless reset()
				// clears lastActionMillis.
				shouldAct = (Long.MIN_VALUE == lastActionMillis);
			}
			else
			{
				// On the first call lastActionMillis is Long.MIN_VALUE, so the sum with a
				// non-negative timeout stays far below the current time and the first call always
				// acts.
				shouldAct = (timeOfLastUpdateStatus >= (lastActionMillis + timeoutMillis));
			}

			if (shouldAct)
			{
				if (Long.MIN_VALUE == timeOfFirstAction)
				{
					timeOfFirstAction = System.currentTimeMillis();
				}
				
				if (null != resetKey)
				{
					// This looks the reset state up without creating it (create is false), so a
					// reset key that was never registered is skipped.
					InfrequentStateImpl reset = InfrequentStateUpdater.getInfrequentStateUpdater(resetKey, null, 0, false);
					if (null != reset)
					{
						reset.reset();
					}
				}
				// The action time is recorded only after the linked state is reset.
				lastActionMillis = timeOfLastUpdateStatus;
			}
			
			return shouldAct;
		}
		
		/**
		 * Sets the status. If the timeout period for the status has expired, 
		 * the status is set and true is returned.  Otherwise, false is returned.
		 * @return true if the status was set; otherwise false.
		 */
		public boolean updateStatus()
		{
			boolean rc;
			// With a reset key, the whole update runs under the class lock, so the reset of the
			// other state and this state's update are seen together by other updaters that also
			// hold that lock.
			if (null != resetKey)
			{
				synchronized(InfrequentStateUpdater.class)
				{
					rc = _updateStatus();
				}
			}
			else
			{
				rc = _updateStatus();
			}
				
			return rc;
		}
		
		private synchronized void reset()
		{
			lastActionMillis = Long.MIN_VALUE;
		}
	}

	private static final Map<String, InfrequentStateImpl> keyToStateImplMap = 
		new HashMap<String, InfrequentStateImpl>();

	/**
	 * Passes off the cleaner to periodically remove used but
	 * inactive data types.
	 */
	static {
		// Schedules the Cleaner on the shared scheduler with 1800 as its interval argument.
		InfrequentEventScheduler.getSharedInstance().addEvent(Cleaner.CLEANER, 1800 );
	}

	protected static class Cleaner
		implements Runnable
	{
		public static Cleaner CLEANER = new Cleaner();
	
		// Prevent instantiation
		private Cleaner() { }
		
		public void run()
		{
			// Holds the same lock as the lookup so that an entry cannot be removed while it is
			// being fetched or created.
			synchronized(keyToStateImplMap)
			{
				long currentTime = System.currentTimeMillis();
				Iterator<Map.Entry<String, InfrequentStateImpl>> entries =
					keyToStateImplMap.entrySet().iterator();
				while (entries.hasNext())
				{
					Map.Entry<String, InfrequentStateImpl> entry = entries.next();
					InfrequentStateImpl infrequentState = entry.getValue();
					if (infrequentState.isDisposable(currentTime))
					{
						// Removing through the iterator avoids a ConcurrentModificationException.
						entries.remove();
					}
				}
			}
		}
	}

	protected InfrequentStateUpdater() {}

	/**
	 * Return an InfrequentState that is used to record an infrequent action, specified by the
	 * timeoutMillis parameter.  Successive calls to the updateStatus() method will always fail until
	 * at least timeoutMillis have elapsed since the last successful call.
	 * @param key An identifier used generate a non-unique infrequent state.
	 * @param resetKey The key of another infrequent state that is reset whenever this one acts, or null.
	 * @param timeoutMillis The number of milliseconds that must elapse between subsequent calls to updateStatus() to
	 * achieve a return value of true.
	 * @return an InfrequentStateImpl.
	 */
	public static InfrequentStateImpl getInfrequentStateUpdater(String key, String resetKey, long timeoutMillis)
	{
		return getInfrequentStateUpdater(key, resetKey, timeoutMillis, true);
	}

	/**
	 * Return an InfrequentState that is used to record an infrequent action, specified by the
	 * timeoutMillis parameter.  Successive calls to the updateStatus() method will always fail until
	 * at least timeoutMillis have elapsed since the last successful call.
	 * @param key An identifier used generate a non-unique infrequent state.
	 * @param timeoutMillis The number of milliseconds that must elapse between subsequent calls to updateStatus() to
	 * achieve a return value of true.
	 * @return an InfrequentStateImpl
	 */
	public static InfrequentStateImpl getInfrequentStateUpdater(String key, long timeoutMillis)
	{
		return getInfrequentStateUpdater(key, null, timeoutMillis, true);
	}

	/**
	 * Use the InfrequentStateUpdater to allow only one update of state; successive
	 * calls to updateStatus() return false.
	 * @param key the key for this identifier.
	 * @return the InfrequentStateImpl for this key.
	 */
	public static InfrequentStateImpl getOnceAndOnlyOnceStateUpdater(String key)
	{
		return getInfrequentStateUpdater(key, null, Long.MAX_VALUE, true);
	}
	
	/**
	 * When create is false, this returns null for an unknown key. For an existing key, resetKey
	 * and timeoutMillis are ignored and the first registration's settings remain in force.
	 */
	private static InfrequentStateImpl getInfrequentStateUpdater(String key, String resetKey, long timeoutMillis, boolean create)
	{
		InfrequentStateImpl rc;
		// The synchronization is needed for the Cleaner as well, but it is placed here
		// because the operation must be atomic.
		synchronized (keyToStateImplMap)
		{
			InfrequentStateImpl infrequentState = keyToStateImplMap.get(key);
			// The lookup and insert happen in one synchronized block, so two callers with the same
			// key always share one instance.
			if (create && (null == infrequentState))
			{
				infrequentState = new InfrequentStateImpl(resetKey, timeoutMillis);
				keyToStateImplMap.put(key, infrequentState );
			}
			
			rc = infrequentState;
		}
		
		return rc;
	}
}
