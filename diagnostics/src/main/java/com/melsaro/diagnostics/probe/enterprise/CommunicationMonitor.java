package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

/**
 * Periodically checks communication and backs off the check interval while it fails
 */
public class CommunicationMonitor implements Runnable {

	private final Monitorable monitorable;

	private final MonitorListener listener;

	/**
	 * How long to wait before changing state to disabled
	 */
	private long delay;

	private final int maxUpdatePeriod; // seconds

	private final int origUpdatePeriod; // seconds

	private final double growth;

	private double currentUpdatePeriod; // seconds

	/**
	 * We start out in delay state so we'll check if we can connect, and if
	 * unable to do so, switch to INACTIVE.
	 */
	private State state = State.DELAY;

	/**
	 * The time in ms when we first started having problems.
	 */
	private long failureTime = System.currentTimeMillis();

	private static Logger logger;

	/**
	 * @param delay
	 *            How long to wait before changing state to disabled when the
	 *            first connectivity failure is encountered
	 * @param updatePeriod
	 *            How often to check connectivity initially
	 * @param maxUpdatePeriod
	 *            Upper bound for the check interval
	 */
	public CommunicationMonitor(Monitorable monitorable, MonitorListener listener, int delay, int updatePeriod,
			int maxUpdatePeriod, double growth) {

		if (delay < 0) {
			throw new IllegalArgumentException("delay must be >= 0");
		}

		if (updatePeriod < 1) {
			throw new IllegalArgumentException("updatePeriod must be >= 1");
		}

		if (maxUpdatePeriod < 1) {
			throw new IllegalArgumentException("maxUpdatePeriod Period must be >= 1");
		}

		if (null == monitorable) {
			throw new IllegalArgumentException("monitorable cannot be null");
		}

		if (growth < 1.0) {
			throw new IllegalArgumentException("growth must be >= 1");
		}

		if (updatePeriod > maxUpdatePeriod) {
			throw new IllegalArgumentException("updatePeriod must be <= maxUpdatePeriod");
		}

		this.monitorable = monitorable;
		this.listener = listener;
		this.delay = delay;
		this.origUpdatePeriod = updatePeriod;
		this.currentUpdatePeriod = updatePeriod;
		this.maxUpdatePeriod = maxUpdatePeriod;
		this.growth = growth;

		// This is a static field, so every new monitor replaces the logger that all instances
		// share.
		logger = LoggerManager.getLogger(CommunicationMonitor.class);
	}

	public String toString() {
		return super.toString() + " Delay [" + delay + "s] orig [" + origUpdatePeriod + "s] max [" + maxUpdatePeriod
				+ "s] growth [" + growth + "] current [" + (int) currentUpdatePeriod + "s] State [" + state + "]";
	}

	/**
	 * Check the state once
	 */
	public void run() {
		// Each run performs one step of the state machine, and the returned state becomes the
		// current one.
		state = state.process(this);
	}

	public void start() {
		// Resets the backoff so that checks go back to the original rate after recovery.
		currentUpdatePeriod = origUpdatePeriod;
		monitorable.scheduleMonitor(this, origUpdatePeriod);
	}

	protected void expand() {
		// Calculate new delay
		double newSleepTime = Math.min(maxUpdatePeriod, currentUpdatePeriod * growth);

		// If it increased...
		if (currentUpdatePeriod < newSleepTime) {

			// Reset it
			currentUpdatePeriod = newSleepTime;
			// A new schedule is only made when the period grew; once the max is reached the
			// existing schedule stays.
			monitorable.scheduleMonitor(this, (int) currentUpdatePeriod);
		}

		// changeServer is called on every failed check while inactive, including when the period
		// did not grow.
		if (null != listener) {
			listener.changeServer();
		}
	}

	protected boolean checkCommunication() {
		return monitorable.checkCommunication();
	}

	protected void onCommSuccess() {
		if (null != listener) {
			listener.onCommSuccess();
		}
	}

	protected void onCommFailure() {
		if (null != listener) {
			listener.onCommFailure();
		}
	}

	protected void onConnectionRestored() {
		if (null != listener) {
			listener.onConnectionRestored();
		}
	}

	protected void setFailureStartTime(long failureTime) {
		this.failureTime = failureTime;
	}

	protected boolean delay() {
		// delay is in seconds and failureTime in milliseconds, so delay is multiplied by 1000.
		return (System.currentTimeMillis() < failureTime + delay * 1000);
	}

	void setDelay(int delay) {
		this.delay = delay;
	}

	long getDelay() {
		return this.delay;
	}

	/**
	 * State machine controlling checking and change of checking interval
	 */
	private static enum State {

		/**
		 * On the first failure, the failure time is recorded and the state moves to DELAY; no
		 * listener is told yet.
		 */
		ACTIVE {
			State process(CommunicationMonitor m) {

				boolean success = m.checkCommunication();

				// On success, do nothing
				if (success) {
					return ACTIVE;
				}

				// If we have work to do
				else {

					m.setFailureStartTime(System.currentTimeMillis());

					return DELAY;
				}
			}
		},

		DELAY {
			State process(CommunicationMonitor m) {

				boolean success = m.checkCommunication();

				// On success, report the restored connection
				if (success) {
					m.onConnectionRestored();
					return ACTIVE;
				}

				// If we have work to do
				else {

					// The state stays DELAY until the grace period since the first failure has run
					// out, and only then reports the failure.
					if (m.delay()) {
						return DELAY;
					} else {
						m.onCommFailure();

						// Logged only once for each logger and key, so repeated outages do not
						// produce this warning again.
						InfrequentLogger.getOnceAndOnlyOnceLogger(logger, "inactive").warning(
								"Changing probe state to " + INACTIVE);

						return INACTIVE;
					}
				}
			}
		},

		INACTIVE {
			State process(CommunicationMonitor m) {

				boolean success = m.checkCommunication();

				// On success, restart with the original period
				if (success) {

					// Restarting here undoes any backoff that expand applied while the state was
					// inactive.
					m.onCommSuccess();

					m.start();

					InfrequentLogger.getOnceAndOnlyOnceLogger(logger, "active").info(
							"restoring probe state to " + ACTIVE);

					return ACTIVE;

				}

				// If we have work to do
				else {
					// While inactive, each failed check lengthens the interval until it reaches
					// maxUpdatePeriod.
					m.expand();
					return INACTIVE;
				}
			}
		};

		abstract State process(CommunicationMonitor m);
	}

	/**
	 * Listener for events in the monitoring process
	 */
	public interface MonitorListener {

		void onCommSuccess();

		void onCommFailure();

		void changeServer();

		void onConnectionRestored();
	}

	/**
	 * Provides the mechanism used to check and schedule
	 */
	public interface Monitorable {

		boolean checkCommunication();

		void scheduleMonitor(Runnable monitor, int seconds);
	}

}
