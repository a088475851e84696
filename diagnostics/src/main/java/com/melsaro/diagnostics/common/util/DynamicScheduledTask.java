package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;

/**
 * Runs run() on a dedicated scheduler whose period comes from the "<prefix>.frequency" property,
 * rescheduling whenever the properties change. A frequency of 0 or less leaves the task
 * unscheduled.
 */
public abstract class DynamicScheduledTask
        implements DynamicPropertiesUtil.Listener, Runnable {

    protected InfrequentEventScheduler scheduler = null;
    protected InfrequentEventScheduler.VisibleEvent scheduledEvent = null;
    private static final int DEFAULT_FREQUENCY = 0;
    private final boolean isCommander;

    // these methods, by default, just indicate that the task is always run
    // on the node where the class is loaded and the frequency is zero
    // override if you're different (usually, if you read the properties)
    public boolean commanderOnly() {
        return false;
    }

    public Logger getLogger() {
        return Loggers.COMMON;
    }

    public abstract String getPrefix();

    // if you enable commanderOnly() you probably need to override this
    public long getDefaultFrequency() {
        return 0;
    }

    /**
     * do NOT override this unless you know what you're doing!
     * @return the frequency property name
     */
    public String getFrequencyProperty() {
        return getPrefix() + ".frequency";
    }

    public int getSchedulerPriority() {
        return 5;
    }

    public abstract String getSchedulerName();

    public abstract String toString();

    protected int propListenerMaxSeconds = 60;
    /**
     * Initialized through a virtual call while the object is still being built, so an override
     * must not depend on subclass fields, which are not yet set.
     */
    protected long frequency = getDefaultFrequency();

    public DynamicScheduledTask(PropertiesUtil properties, boolean isCommander) {
        this.isCommander = isCommander;
        if (runHere()) {
            // if can't run or we don't get a property
            //  notification, we won't start a scheduler
            // otherwise, we add ourselves to the props-changed list
            addListenerWithImmediateCallback((DynamicPropertiesUtil) properties);
        }
    }

    protected void addListenerWithImmediateCallback(DynamicPropertiesUtil properties) {
        properties.addListenerWithImmediateCallback(this, propListenerMaxSeconds);
    }

    protected boolean runHere() {
        return !commanderOnly() || isCommander;
    }

    public abstract void run();

    public void requestImmediateRun() {
        // Throws NullPointerException while nothing is scheduled, that is, before a positive
        // frequency has arrived or after it was set to 0 or less.
        scheduledEvent.requestImmediateRun();
    }

    public void propertiesChanged(DynamicPropertiesUtil properties) {
        long newSchedule =
                properties.getTimeDurationProperty(getFrequencyProperty(),
                        this.getDefaultFrequency());
        if (runHere()) {
            try {
                // The scheduler is created lazily on the first positive frequency. A frequency
                // that starts at 0 never creates one.
                if (scheduler == null && newSchedule > 0) {
                    // Aha!  It's the first time.
                    scheduler = InfrequentEventScheduler.createDedicatedInstance(
                            getSchedulerName(), getSchedulerPriority());
                    scheduledEvent = scheduler.addEvent((Runnable) this,
                            (int) (newSchedule / 1000L),
                            true, System.currentTimeMillis() + newSchedule);
                }
                else if (newSchedule != frequency) {
                    // Check for change of schedule; reschedule if so.
                    if (scheduler != null && scheduledEvent != null)
                        scheduler.removeEvent(scheduledEvent);
                    if (newSchedule > 0) {
                        // Creating the scheduler needs a positive frequency earlier on. A change
                        // from 0 to positive is handled by the branch above, because scheduler is
                        // still null then.
                        scheduledEvent = scheduler.addEvent((Runnable) this,
                                (int) (newSchedule / 1000L),
                                true, System.currentTimeMillis() + newSchedule);
                    }
                    else {
                        scheduledEvent = null; // unscheduled
                    }
                }
                // Not reached when addEvent throws IllegalArgumentException, so the next
                // notification retries the same value.
                frequency = newSchedule;
            }
            catch (IllegalArgumentException ex) {
                getLogger().severe("Could not set schedule with property "
                        + this.getFrequencyProperty() + ": " + newSchedule, ex);
            }
        }
        else {
            if (newSchedule > 0) {
                logMessageForIgnoringFrequencyHere(newSchedule);
            }
        }
    }

    private void logMessageForIgnoringFrequencyHere(long newSchedule) {
        if (getLogger() != null) {
            String message;

            message = "ignoring " + getFrequencyProperty() + "=" +
                    newSchedule + " because " + this + " only runs on the Commander";

            // log this at most once a day
            InfrequentLogger.getInfrequentLogger(getLogger(),
                    message, null, InfrequentLogger.DAILY).info(message);
        }
    }

    public void propertiesScanned(DynamicPropertiesUtil properties) {
        // do nothing
    }
}
