package com.melsaro.diagnostics.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Stack traces as text.
 */
public final class ExceptionStackTraceFormatter {

    /**
     * A stack trace taken on purpose, to show later how a point in the code was reached; it is not an
     * error.
     */
    public static class StackTrace extends Throwable {
        private static final long serialVersionUID = 1L;

        StackTrace() {
            super("Stack trace");
        }
    }

    private ExceptionStackTraceFormatter() {
    }

    /**
     * The stack of the calling thread, starting at the caller of this method.
     */
    public static StackTrace takeStackTrace() {
        StackTrace stackTrace = new StackTrace();
        StackTraceElement[] elements = stackTrace.getStackTrace();
        if (elements.length > 0) {
            stackTrace.setStackTrace(Arrays.copyOfRange(elements, 1, elements.length));
        }
        return stackTrace;
    }

    /**
     * The throwable with its stack trace and causes, as printStackTrace writes them.
     */
    public static String getExceptionString(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }
}
