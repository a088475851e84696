/*
 * Carries one batch of streamed results together with the sentinel that ended the stream;
 * getMessage reads the sentinel's message, so it needs a non-null sentinel.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.io.profiler.EndOfListSentinel;

import java.util.List;

public class StreamedList<T> {

    private final EndOfListSentinel sentinel;

    public final List<T> results;

    public StreamedList(final EndOfListSentinel sentinel, final List<T> results) {
        this.sentinel = sentinel;
        this.results = results;
    }

    public EndOfListSentinel getSentinel() {
        return sentinel;
    }

    public String getMessage() {
        return sentinel.getMessage();
    }

}
