package com.melsaro.diagnostics.common.logging;

import java.io.OutputStream;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * Writes everything to two streams, e.g. a log file and the console it used to go to.
 */
public class DuplicatingOutputStream extends TeeOutputStream {

    public DuplicatingOutputStream(OutputStream first, OutputStream second) {
        super(first, second);
    }
}
