package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionStackTraceFormatterTest {

    @Test
    public void takenStackStartsAtTheCallerAndPrintsWithCauses() {
        ExceptionStackTraceFormatter.StackTrace trace = ExceptionStackTraceFormatter.takeStackTrace();
        assertEquals("takenStackStartsAtTheCallerAndPrintsWithCauses", trace.getStackTrace()[0].getMethodName());

        String text = ExceptionStackTraceFormatter.getExceptionString(new IllegalStateException("outer", trace));
        assertTrue(text.startsWith("java.lang.IllegalStateException: outer"));
        assertTrue(text.contains("Caused by: " + ExceptionStackTraceFormatter.StackTrace.class.getName()));
    }
}
