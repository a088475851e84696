/*
 * Tracks one Java thread across successive captures: a display name built from the thread name and
 * native id, a list of ThreadHistory entries ordered oldest first, and a dead flag. New captures
 * are appended through addInfo, which trims the oldest entries down to ThreadHelper's shared
 * history limit. Ordering puts live threads before dead ones, then sorts by display name.
 */
package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.appcritic.io.ThreadInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class JavaThreadInfo implements Serializable, Comparable {
    private String displayName;
    private final List<ThreadHistory> threadHistory;
    private boolean dead = false;
    private final ThreadHelper threadHelper;


    JavaThreadInfo(int nativeThreadId, String name, String stackTrace,
                       ThreadInfo info, Date date, ThreadHelper threadHelper) {
        ThreadHistory th = new ThreadHistory(stackTrace, info, date);
        this.threadHistory = new ArrayList<ThreadHistory>();
        this.threadHistory.add(th);
        this.threadHelper = threadHelper;
        // For name "main" and native id 255 the result is "main (0xff)".
        displayName = new StringBuffer().append(name).append(" (").append("0x")
                    .append(Integer.toString(nativeThreadId, 16)).append(
                    ")").toString();
    }


    void addInfo(ThreadHistory thread) {
        // The history is never empty: the constructor adds one entry and trimming stops at the
        // limit, which setHistoryLimit keeps at one or more, so the index lookups below stay in
        // range.
        threadHistory.add(thread);
        trimHistory();
    }

    boolean isDead() {
        return dead;
    }

    void setDead() {
        // The dead marker is prepended to the name, which also affects the name-based ordering
        // among dead threads.
        dead = true;
        displayName = new StringBuffer().append(
                threadHelper.getDeadThreadString()).append(" ").append(displayName).toString();
    }


    void trimHistory() {
        // Removes from the front, so the newest entries survive; with a limit of 20 and 23 entries
        // the three oldest go.
        while (threadHistory.size() > ThreadHelper.getHistoryLimit()) {
            threadHistory.remove(0);
        }
    }

    String getStackTrace() {
        return threadHistory.get(threadHistory.size() - 1).getTrace();
    }

    ThreadHistory getCurrentThreadHistory() {
        return threadHistory.get(threadHistory.size() - 1);
    }

    ThreadHistory getPreviousThreadHistory() {
        // With a single capture there is no earlier one, so the current entry is returned instead.
        if (threadHistory.size() >= 2) {
            return threadHistory.get(threadHistory.size() - 2 );
        } else {
            return threadHistory.get(threadHistory.size() - 1 );
        }
    }

    List<ThreadHistory> getThreadHistory() {
        return threadHistory;
    }

    String getDisplayName() {
        return displayName;
    }

    /**
     * Dead threads sort after live ones; threads that are both live or both dead sort by name
     * ignoring case.
     */
    public int compareTo(Object o) {
        JavaThreadInfo jti = (JavaThreadInfo)o;
        if (jti.isDead() && !isDead()) {
            return -1;
        }
        if (isDead() && !jti.isDead()) {
            return 1;
        }
        return getDisplayName().compareToIgnoreCase(jti.getDisplayName());
    }


    /**
     * Returns the first entry whose date is the same Date object as the argument (the check is ==,
     * not equals), or null when none matches.
     */
    ThreadHistory findHistory(Date date) {
        for (ThreadHistory thread : threadHistory) {
            if (thread.getDate() == date) {
                return thread;
            }
        }
        return null;
    }
}
