package com.melsaro.diagnostics.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * This is little bridge class that helps facilitate testing by
 * potentially enabling a bridging of the System time with other
 * time systems.
 */
public class CurrentTimeMillisBridge {

//--------------------------------------------------------//
// SystemTimeHook
//--------------------------------------------------------//
    /**
     * Interface implemented by objects that will be called upon to
     * service requests regarding the current time.
     */
    public static abstract class SystemTimeHook {
        /**
         * Gets the accurate current time and increments it so that another
         * call will be different.
         *
         * @return The current time
         */
        public abstract long getCurrentTimeMillisAndIncrement();

        /**
         * Gets the accurately the current time.
         *
         * @return The current time
         */
        public abstract long currentTimeMillis();
    }


    /**
     * Default system time hook
     */
    public static final DefaultSystemTimeHook DEFAULT_HOOK = new DefaultSystemTimeHook();


//--------------------------------------------------------//
// CurrentTimeMillisBridge
//--------------------------------------------------------//
    /**
     * The current system hook
     */
    private static volatile SystemTimeHook currentHook;

    static {
        // Boolean.getBoolean reads a JVM system property; it is checked once when the class loads,
        // so it must be set before first use.
        if (Boolean.getBoolean("mercury.smoketime")) {
            currentHook = new SmokeTimeHook();
        } else {
            currentHook = DEFAULT_HOOK;
        }
    }


    /**
     * Sets the current system time hook
     *
     * @param newHook The new hook (if null, the default will be used)
     */
    public static synchronized void setSystemTimeHook(SystemTimeHook newHook) {
        // Passing null restores real wall-clock time rather than leaving no hook.
        if (newHook == null) {
            currentHook = DEFAULT_HOOK;
        } else {
            currentHook = newHook;
        }
    }


    /**
     * Gets the current time hook
     * @return The hook
     */
    public static SystemTimeHook getSystemTimeHook() {
        return currentHook;
    }


    /**
     * Gets the current system time taking into account any hooks that may be installed.
     * The time returned from this method will be the most-recent
     * system time by the installed hook.  When implementing a custom hook, if one
     * has never been called for the value, time is incremented by the custom hook,
     * otherwise, the hook returns the last value returned from the method.  Not all
     * callers will provide a hook when invoking this method, so this has no bearing on
     * the implementer.  In addition, the caller may prevent the hook from running and
     * the same value will be returned and/or the time may be alway increased in between
     * calls.  Both of these cases may be true, false, or anywhere in between.  The
     * implementer of hook should determine what is most appropriate.
     *
     * @return The current time
     */
    public static long getCurrentTimeMillisAndIncrement() {
        return currentHook.getCurrentTimeMillisAndIncrement();
    }


    /**
     * Attempts to get the current system time from the hook.  The timer will be fetched
     * and returned without additional processing from the time at which the call is made.
     * This is a shorter-form that indicates, if possible, should not be incremented.  If
     * this is not possible or if the hook implementation prefers the same behavior, then
     * it is synonymous with getCurrentTimeMillisAndIncrement().
     *
     * @return The current time
     */
    public static long currentTimeMillis() {
        return currentHook.currentTimeMillis();
    }


//--------------------------------------------------------//
// DefaultSystemTimeHook
//--------------------------------------------------------//
    private static class DefaultSystemTimeHook extends SystemTimeHook {
        public long getCurrentTimeMillisAndIncrement() {
            return System.currentTimeMillis();
        }

        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }


//--------------------------------------------------------//
// SmokeTimeHook
//--------------------------------------------------------//
    public static class SmokeTimeHook extends SystemTimeHook {
        private final String smokeTimeURL;
        private long currentTimeMillis;
        private long incrementValue;
        private final long resetValue;

        public SmokeTimeHook() {
            // Smoke time starts at 10 minutes after the epoch (600000 ms) unless overridden; this
            // is also the value reset() returns to locally.
            resetValue = Long.getLong("mercury.smoketime.time", 10 * 60 * 1000);
            currentTimeMillis = resetValue;
            // An increment of 0 by default means the fake clock stays still until add() or set is
            // called.
            incrementValue = Long.getLong("mercury.smoketime.increment", 0);
            final String smokeTimeURL = System.getProperty("mercury.smoketime.url");
            if (smokeTimeURL != null && smokeTimeURL.trim().length() > 0) {
                this.smokeTimeURL = smokeTimeURL;
                // With a URL, the start time comes from the server. If the request fails,
                // sendRemoteCommand returns the current field, so resetValue stays in place.
                currentTimeMillis = sendRemoteCommand("getNoIncrement", null);
            } else {
                this.smokeTimeURL = null;
            }
        }


        public synchronized long getCurrentTimeMillisAndIncrement() {
            // Calls on the shared scheduler thread get the current value without advancing it, so
            // background events never move the test clock.
            if (InfrequentEventScheduler.isSharedThread()) {
                return currentTimeMillis;
            }
            final long currentTime;
            if (smokeTimeURL != null) {
                // In remote mode the server does the incrementing; the local increment value is
                // not used.
                currentTime = currentTimeMillis = sendRemoteCommand("get", null);
            } else {
                // Returns the value before the step, so with an increment of 10 the calls return
                // 0, 10, 20...
                currentTime = currentTimeMillis;
                currentTimeMillis += incrementValue;
            }
            return currentTime;
        }

        public synchronized long currentTimeMillis() {
            final long currentTime;
            if (smokeTimeURL != null) {
                currentTime = currentTimeMillis = sendRemoteCommand("getNoIncrement", null);
            } else {
                currentTime = currentTimeMillis;
            }
            return currentTime;
        }


        public synchronized long getRawCurrentTimeMillis() {
            return currentTimeMillis;
        }

        public synchronized long setCurrentTimeMillis(long newTime) {
            if (smokeTimeURL != null) {
                currentTimeMillis = sendRemoteCommand("set", String.valueOf(newTime));
            } else {
                currentTimeMillis = newTime;
            }
            return currentTimeMillis;
        }

        public synchronized void setIncrement(long increment) {
            if (smokeTimeURL != null) {
                // In remote mode the local increment is left as it is; only the server's value
                // changes.
                sendRemoteCommand("set_increment", String.valueOf(increment));
            } else {
                incrementValue = increment;
            }
        }


        public synchronized long add(long value) {
            if (smokeTimeURL != null) {
                currentTimeMillis = sendRemoteCommand("add", String.valueOf(value));
            } else {
                currentTimeMillis += value;
            }
            return currentTimeMillis;
        }


        public synchronized void reset() {
            if (smokeTimeURL != null) {
                currentTimeMillis = sendRemoteCommand("reset", null);
            } else {
                currentTimeMillis = resetValue;
            }
        }


        /**
         * Any IOException, including a bad response or a non-numeric body, falls back to the last
         * known time, so the clock never throws.
         */
        public long sendRemoteCommand(String action, String value) {
            try {
                return sendRemoteCommand(smokeTimeURL, action, value);
            } catch (IOException e) {
                return currentTimeMillis;
            }
        }




//--------------------------------------------------------//
// Public static
//--------------------------------------------------------//

        public static long sendRemoteCommand(String baseURL, String action, String value)
                throws IOException {
            // action and value go into the query string without encoding; callers pass only fixed
            // action names and numbers.
            final HttpURLConnection connection = (HttpURLConnection) new URL(baseURL +
                    "?action=" + action + (value != null ? "&value=" + value : "")).openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();
            final int rc = connection.getResponseCode();
            // Only HTTP 200 with a numeric first line counts as success; anything else becomes an
            // IOException.
            if (rc == 200) {
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                final String timeStamp = reader.readLine();
                try {
                    return Long.parseLong(timeStamp);
                } catch (NumberFormatException nfe) {
                    throw new IOException(connection.getURL() +
                            " returned value (" + timeStamp + ") that was not numeric");
                }
            } else {
                throw new IOException(connection.getURL() + " returned " + rc);
            }
        }
    }



//--------------------------------------------------------//
// Main
//--------------------------------------------------------//

    public static void main(String args[]) {
        final SmokeTimeHook hook = new SmokeTimeHook();
        setSystemTimeHook(hook);

        // Simple get
        long currentTimeMillis = getCurrentTimeMillisAndIncrement();
        System.out.println("Current Time: " + new Date(currentTimeMillis) + " (" + currentTimeMillis + ")");

        // Reset the smoke hook to 0
        currentTimeMillis = hook.setCurrentTimeMillis(0);
        System.out.println("Current Time: " + new Date(currentTimeMillis) + " (" + currentTimeMillis + ")");

        // Simple get, increment by 10
        hook.setIncrement(10);
        currentTimeMillis = hook.getCurrentTimeMillisAndIncrement();
        System.out.println("Current Time: " + new Date(currentTimeMillis) + " (" + currentTimeMillis + ")");

        // Add directly
        currentTimeMillis = hook.add(1000);
        System.out.println("Current Time: " + new Date(currentTimeMillis) + " (" + currentTimeMillis + ")");
    }
}
