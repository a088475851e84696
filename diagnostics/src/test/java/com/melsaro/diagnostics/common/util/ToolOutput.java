package com.melsaro.diagnostics.common.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a command-line tool's main method in this JVM and keeps what it printed, with line ends
 * as "\n".
 */
public final class ToolOutput {

    /** A call of a tool's main method. */
    public interface Main {
        void run() throws Throwable;
    }

    public final String out;
    public final String err;

    private ToolOutput(String out, String err) {
        this.out = out;
        this.err = err;
    }

    public static ToolOutput of(Main main) throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            main.run();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String nl = System.lineSeparator();
        return new ToolOutput(out.toString().replace(nl, "\n"), err.toString().replace(nl, "\n"));
    }
}
