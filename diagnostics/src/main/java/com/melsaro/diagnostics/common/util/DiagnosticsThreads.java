package com.melsaro.diagnostics.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Registry of the threads the diagnostics code starts for itself, so they can be told apart from the
 * threads of the application it watches. Threads are held weakly and drop out once they are gone.
 */
public final class DiagnosticsThreads {

    private static final Map<Thread, Boolean> threads = Collections.synchronizedMap(new WeakHashMap<Thread, Boolean>());

    private DiagnosticsThreads() {
    }

    public static void register(Thread thread) {
        threads.put(thread, Boolean.TRUE);
    }
}
