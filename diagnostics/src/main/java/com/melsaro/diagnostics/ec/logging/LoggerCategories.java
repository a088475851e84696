/*
 * Category names for loggers are held as string constants. The dotted names extend the Aggregator
 * and Correlation bases with LWMD subcategories, and the Correlation subcategories are split into
 * input and output.
 */
package com.melsaro.diagnostics.ec.logging;

public class LoggerCategories {
    public static String LOG_CATEGORY_APPLICATION_PROFILE = "ApplicationProfiler";

    public static final String LOG_CATEGORY_AGGREGATOR = "Aggregator";
    public static final String LOG_CATEGORY_AGGREGATOR_LWMD = "Aggregator.LWMD";
    public static final String LOG_CATEGORY_CORRELATION = "Correlation";
    public static final String LOG_CATEGORY_CORRELATION_LWMD_INPUT = "Correlation.LWMD.Input";
    public static final String LOG_CATEGORY_CORRELATION_LWMD_OUTPUT = "Correlation.LWMD.Output";
}
