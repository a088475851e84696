/*
 * Picks the dash pattern for a new trend line: the first DashArray constant, in ordinal order,
 * whose pattern no value of the given map already uses.
 */
package com.melsaro.diagnostics.client.component.view.chart.renderer;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.rc.retroweaver.runtime.Enum_;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public final class DashPatterns {

    //do not reorder this enumeration collection!
    private static final class DashArray extends Enum_ {
        /**
         * The empty array marks a solid line, matching the case DashIcon draws as a bar; each
         * other pattern has the four elements DashIcon requires.
         */
        public static final DashArray SOLID_LINE = new DashArray("SOLID_LINE", 0, new float[]{});
        public static final DashArray SMALL_DOT = new DashArray("SMALL_DOT", 1,
                                                                new float[]{2.0f, 2.0f, 2.0f, 2.0f});
        public static final DashArray DASH_DOT = new DashArray("DASH_DOT", 2,
                                                               new float[]{5.0f, 2.0f, 2.0f, 2.0f});
        public static final DashArray LARGE_DASH = new DashArray("LARGE_DASH", 3,
                                                                 new float[]{5.0f, 5.0f, 5.0f, 5.0f});
        private final float[] dashPattern;
        /**
         * Search order of getNextAvailablePattern, so earlier entries are handed out first;
         * reordering changes which pattern a given trend receives.
         */
        private static final DashArray[] VALUES = {SOLID_LINE, SMALL_DOT, DASH_DOT, LARGE_DASH};

        public static final DashArray[] values() {
            return VALUES.clone();
        }

        public static DashArray valueOf(String name) {
            return (DashArray) Enum_.valueOf(ClassLiteral.getClass("com/melsaro/diagnostics/client/component/view/chart/renderer/DashPatterns$DashArray"),
                    name);
        }

        private DashArray(String name, int ordinal, float[] pattern) {
            super(name, ordinal);
            dashPattern = pattern;
        }

        public float[] value() {
            return dashPattern;
        }
    }

    /**
     * This method will use the DashArray values, in order, to determine the next appropriate
     * stroke pattern to draw the trend line
     *
     * @param dashMap Map of dash arrays to their corresponding trends
     * @return a stroke pattern to set to the dataset
     */
    public static float[] getNextAvailablePattern(Map<Metric, DashPatternWrapper> dashMap) {
        // Example: if the map holds the SOLID_LINE and DASH_DOT patterns, SOLID_LINE is found and
        // SMALL_DOT is not, so SMALL_DOT is returned; an empty map yields the solid line.
        for (DashArray dashArray : DashArray.values()) {
            boolean found = false;
            final float[] newDashes = dashArray.value();
            final Iterator values = dashMap.values().iterator();
            while (values.hasNext()) { //inner for each
                final float[] dashes = ((DashPatternWrapper) values.next()).getPattern();
                // Arrays.equals compares contents, so a wrapper holding an equal copy of a pattern
                // still counts as using it.
                if (Arrays.equals(dashes, newDashes)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return newDashes;
            }
        }
        // Reached only when all four patterns are in use by the map's values.
        throw new IllegalStateException("The number of trends you are attempting to graph has" +
                                        "exceeded the number of stroke patterns available.  " +
                                        "See java documentation for DiagnosticsChart.MAX_METRICS and DiagnosticsChart.DashPatterns");
    }
}
