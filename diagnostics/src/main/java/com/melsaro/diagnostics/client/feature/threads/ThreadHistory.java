/*
 * Holds one capture of a thread: its stack trace text, the ThreadInfo and the capture time, all
 * fixed at construction; JavaThreadInfo keeps a list of these per thread.
 */
package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.appcritic.io.ThreadInfo;

import java.util.Date;

class ThreadHistory {
    private final String trace;
    private final ThreadInfo threadInfo;
    private final Date date;

    ThreadHistory(String trace, ThreadInfo threadInfo, Date time) {
        this.trace = trace;
        this.threadInfo = threadInfo;
        this.date = time;
    }


    String getTrace() {
        return trace;
    }


    ThreadInfo getThreadInfo() {
        return threadInfo;
    }


    Date getDate() {
        return date;
    }
}
