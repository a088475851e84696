/*
 * Holds shared formatting and text for the thread views. The date and decimal formatters are
 * static, so every instance shares them and each constructor reapplies their settings, with the
 * date pattern read from resources. The history limit is static too: all JavaThreadInfo objects
 * share it, it starts at 20 and setHistoryLimit rejects values below one.
 */
package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ThreadHelper implements SolutionElement {
    private static final DecimalFormat decimalFormater = new DecimalFormat();
    private static final SimpleDateFormat dateFormater = new SimpleDateFormat();

    private static final int FRACTION_DIGITS = 1;
    private static final long SAFETY_MSECONDS = 100;

    static final int MAX_HISTORY = 100;
    static final int MIN_HISTORY = 1;

    static final String KEY_PREFIX = "profiler.thread_tool_panel";

    private final String deadThreadString;
    private final String notAvailableString;
    
    private static int historyLimit = 20;

    public ThreadHelper(IResourceManager resourceManager) {
        // Exactly one fraction digit, so 3 formats as 3.0 and 0.06 as 0.1.
        decimalFormater.setMaximumFractionDigits(FRACTION_DIGITS);
        decimalFormater.setMinimumFractionDigits(FRACTION_DIGITS);

        dateFormater.applyPattern(resourceManager.getString(
                KEY_PREFIX + ".date_format"));

        deadThreadString = resourceManager.getString(
                KEY_PREFIX + ".dead_thread_string");
        notAvailableString = resourceManager.getString(
                KEY_PREFIX + ".not_available");
    }


    String getNotAvailableString() {
        return notAvailableString;
    }

    String getDeadThreadString() {
        return deadThreadString;
    }

    SimpleDateFormat getDateFormater() {
        return dateFormater;
    }

    DecimalFormat getDecimalFormater() {
        return decimalFormater;
    }

    public static int getHistoryLimit() {
        return historyLimit;
    }

    public static void setHistoryLimit(int historyLimit) {
        // Values below MIN_HISTORY are rejected so each thread keeps at least its newest capture;
        // a new limit takes effect at each thread's next addInfo.
        if (historyLimit < MIN_HISTORY) {
            throw new IllegalArgumentException("historyLimit must be greater than or equal to 1");
        }
        ThreadHelper.historyLimit = historyLimit;
    }

    public static long getSafetyMiliseconds() {
        return SAFETY_MSECONDS;
    }
}
