package com.melsaro.diagnostics.common.logging.simple;

import com.melsaro.diagnostics.common.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * An OutputStream that logs each line written to it, without its line end, as one message at a
 * fixed level.  Used to catch System.out and System.err output.
 */
public class LoggingOutputStream extends OutputStream {

    private final Logger logger;

    private final int level;

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, int level) {
        this.logger = logger;
        this.level = level;
    }

    public synchronized void write(int b) {
        if (b == '\n') {
            logLine();
        } else {
            line.write(b);
        }
    }

    public synchronized void write(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    /**
     * A partial line stays buffered until its line end arrives.
     */
    public void flush() {
    }

    public synchronized void close() {
        if (line.size() > 0) {
            logLine();
        }
    }

    private void logLine() {
        String message = line.toString();
        line.reset();
        if (message.endsWith("\r")) {
            message = message.substring(0, message.length() - 1);
        }
        logger.log(level, message);
    }
}
