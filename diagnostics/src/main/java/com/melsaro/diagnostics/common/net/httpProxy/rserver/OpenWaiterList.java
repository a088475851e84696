package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A collection of objects waiting for some result.  This class manages the blocking of the threads that will
 * be waiting for the result.  Is is generally programmed as follows:<p/><pre><code>{@code
 * waiter = checkoutWaiter(keyObject...)
 * //Check the waiter to see if an existing result is already available.  If not:
 * waiter.waitForResult(creationTime...)
 * //The result will be in the waiter if available
 * }
 * </code></pre></p>
 * The creator of the waitingObject is expected to both publish it and provide an initial result if necessary.
 * For example:<p/><pre><code>{@code
 * waiter = new OpenWaiter(key, rm, creationTime...)
 * //(While the waiter is locked) send the request, or add the result to the open queue...
 * publishWaiter(waiter)
 * waiter.unlock()
 * }
 * </code></pre></p>
 *
 * @param <WAITER_TYPE> The type of the key the waiters are published on
 * @param <RESULT> The information that is known after the work has begun
 * @param <WAITER> The type of the in-progress work information
 */
class OpenWaiterList<WAITER_TYPE, RESULT, WAITER extends OpenWaiterList.Waiter<WAITER_TYPE, RESULT>> {
	/**
	 * The info that was sent (or is at the head of the queue) waiting for a response
	 */
	abstract static class Waiter<WAITER_TYPE, RESULT> implements KeyedDescribable<WAITER_TYPE> {
		protected RESULT result = null;

		protected Waiter() {
		}

		/**
		 * A new result object will be created for the timeout callback
		 *
		 * @param waiter The newly timed-out object that will expect the result
		 * @param detail The details of the timeout
		 *
		 * @return a new result object with the error message
		 */
		protected abstract RESULT createTimeoutResult(Waiter<WAITER_TYPE, RESULT> waiter, String detail);

		/**
		 * Wait for the result to be set in the object.
		 * <p/>
		 * The caller must have locked the monitor to enforce atomic reply disposal.
		 *
		 * @param requestTime When the command was initiated
		 * @param timeoutInMs The maximum wait in milliseconds.  On timeout or interruption a timeout result is set instead.
		 */
		public void waitForResult(long requestTime, final long timeoutInMs) {
			if (!Thread.holdsLock(this)) throw new IllegalStateException();
			while (result == null) {
				long waitTime = requestTime + timeoutInMs - System.currentTimeMillis();

				if (waitTime <= 0) {
					//Timeout the call signalling the timeout
					result = createTimeoutResult(this, "Timed out waiting - waited for " +
							(System.currentTimeMillis() - requestTime) + "ms), (maxWaitTime=" +
							timeoutInMs + " ms" + ")");
					break;
				}

				if (waitTime > timeoutInMs) waitTime = timeoutInMs;
				try {
					wait(waitTime);
				} catch (InterruptedException e) {
					if (result == null) {
						//The result wasn't set... interrupt the call.
						result = createTimeoutResult(this, "Interrupted while waiting - was waiting for " +
								(System.currentTimeMillis() - requestTime) + "ms prior");
					}
					break;
				}
			}
		}
	}

	private final HashMap<WAITER_TYPE, LinkedList<WAITER>> openWaitersByKey = new HashMap<>();

	/**
	 * Retrieve an open waiting information - if one exists with the unique id
	 *
	 * @param uniqueId The unique ID that this waiter would be issued.
	 * @param unpublish If true, then the waiter is removed once checked out, otherwise it remains published.
	 * @return The first waiter published on the id, or null if none appeared in time
	 */
	WAITER checkoutWaiter(WAITER_TYPE uniqueId, long waitTimeInMs, long creationTime, boolean unpublish) throws InterruptedException {
		synchronized (openWaitersByKey) {
			while (true) {
				LinkedList<WAITER> result = openWaitersByKey.get(uniqueId);
				if (result == null || result.isEmpty()) {
					//If there is no waiter, wait for one if there is a timeout.
					if (waitTimeInMs <= 0) return null;

					final long waitTime = creationTime + waitTimeInMs - System.currentTimeMillis();
					if (waitTime <= 0) return null;
					openWaitersByKey.wait(waitTime > waitTimeInMs ? waitTimeInMs : waitTime);
				} else {
					WAITER waiter;
					if (unpublish) {
						waiter = result.removeFirst();
						if (result.isEmpty()) openWaitersByKey.remove(uniqueId);
					} else {
						waiter = result.getFirst();
					}
					return waiter;
				}
			}
		}
	}


	/**
	 * Find a queued waiter and return it.
	 * @param uniqueId The unique id to check for, once checked out, it is unpublished.
	 * @return The queued waiter, or null if there is none.
	 */
	WAITER checkoutWaiter(WAITER_TYPE uniqueId) {
		try {
			return checkoutWaiter(uniqueId, 0, System.currentTimeMillis(), true);
		} catch (InterruptedException e) {
			//Will never occur since the wait time is 0
			throw new IllegalStateException();
		}
	}

	WAITER openResponseWaiter(WAITER_TYPE uniqueId, boolean unpublish) {
		try {
			return checkoutWaiter(uniqueId, 0, System.currentTimeMillis(), unpublish);
		} catch (InterruptedException e) {
			//Impossible to occur since a timeout of 0 is used
			throw new IllegalStateException(e);
		}
	}

	boolean unpublishWaiter(WAITER waiter) {
		if (!Thread.holdsLock(waiter)) throw new IllegalStateException();
		synchronized (openWaitersByKey) {
			LinkedList<WAITER> waitingList = openWaitersByKey.get(waiter.getKey());
			if (waitingList != null) {
				final boolean found = waitingList.remove(waiter);
				if (waitingList.isEmpty()) openWaitersByKey.remove(waiter.getKey());
				return found;
			} else return false;
		}
	}

	void publishWaiter(WAITER newInfo) {
		if (!Thread.holdsLock(newInfo)) throw new IllegalStateException();
		synchronized (openWaitersByKey) {
			LinkedList<WAITER> result = openWaitersByKey.get(newInfo.getKey());
			if (result == null) {
				result = new LinkedList<WAITER>();
				openWaitersByKey.put(newInfo.getKey(), result);
			}
			result.add(newInfo);

			//Notify the waiters that some new result may have arrived
			openWaitersByKey.notifyAll();
		}
	}

	Collection<LinkedList<WAITER>> getCollectionForMonitoring() {
		synchronized (openWaitersByKey) {
			return Collections.unmodifiableCollection(openWaitersByKey.values());
		}
	}


	List<WAITER> getOpenList()
	{
		synchronized(openWaitersByKey)
		{
			final ArrayList<WAITER> results=new ArrayList<WAITER>(openWaitersByKey.size());
			for (List<WAITER> l:openWaitersByKey.values()) results.addAll(l);
			return results;
		}
	}
}
