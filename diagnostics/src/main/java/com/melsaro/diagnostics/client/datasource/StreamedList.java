package com.melsaro.diagnostics.client.datasource;

import com.melsaro.appcritic.io.EndOfListSentinel;

import java.util.List;

/**
 * A list of results that has a message attached with it.
 */
public class StreamedList<T> {
    private final EndOfListSentinel sentinel;
    
    public final List<T> results;
    
    public StreamedList (EndOfListSentinel eols,List<T> results) {
        sentinel = eols;
        this.results = results;
    }
    
    public String getMessage () {
        return sentinel.getMessage ();
    }
}
