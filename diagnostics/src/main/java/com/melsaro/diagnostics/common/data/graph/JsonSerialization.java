/*
 * Declares JSON output of an object to a Writer, guided by a Context that carries the metric
 * filters to apply.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.util.MetricFilters;

import java.io.IOException;
import java.io.Writer;

public interface JsonSerialization {
    public void writeJson(final Writer jsonWriter, final Context context) throws IOException;

    // for Serializing out Trees
    static public class Context {
        final MetricFilters metricFilters;

        public Context(
                final MetricFilters filters) {
            metricFilters = filters;
        }

        public MetricFilters getMetricFilter() {
            return metricFilters;
        }

        /**
         * Shared context whose getMetricFilter returns null, so writers receiving it must cope
         * with having no filters.
         */
        final static public Context DEFAULT_CONTEXT = new Context(null);
    }
}
