/*
 * Accumulates a named slice's call count and total time. The three-argument constructor starts
 * from zero and applies one increment, and each later increment adds to both totals.
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;

public class SliceDesc implements Serializable {
    private String name;
    private long time;
    private long calls;

    public SliceDesc( String name ) {
        this.name = name;
    }

    public SliceDesc( String name, long calls, long time ) {
        this( name );
        increment( calls, time );
    }

    public void increment( long counts, long time ) {
        this.time += time;
        calls += counts;
    }

    public long getAccumulatedTime() {
        return time;
    }

    public long getNumberOfCalls() {
        return calls;
    }

    public String getName() {
        return name;
    }

    /**
     * The accumulated time is labelled as ms; for example name db, 3 calls and time 40 print as
     * Slice 'db', called 3 for 40ms.
     */
    public String toString() {
        return
                new StringBuffer("Slice '").append(name).
              append("', called ").append(calls).append(" for ").append(time).append("ms"
                ).toString();
    }
}
