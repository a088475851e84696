/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): steps at "nice" numbers (1, 2 or 5 times a power of ten).
 */
package ilog.views.chart;

import java.text.DecimalFormat;

public class IlvDefaultStepsDefinition extends IlvStepsDefinition {

    private static final int DEFAULT_STEP_COUNT = 5;

    /** A nice step (1, 2 or 5 times a power of ten) close to <code>length / count</code>. */
    public static double niceStep(double length, int count) {
        if (!(length > 0) || Double.isInfinite(length)) {
            return 1;
        }
        double raw = length / Math.max(1, count);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    /**
     * Widens <code>range</code> outwards to whole steps, so the axis starts and ends on round values.
     * An empty range is left as it is; a range of zero length gets one step around its value.
     */
    public static void adjustRange(IlvDataInterval range) {
        if (range == null || range.isEmpty() || Double.isInfinite(range.getMin())
                || Double.isInfinite(range.getMax())) {
            return;
        }
        double length = range.getLength();
        double step = niceStep(length == 0 ? Math.max(1, Math.abs(range.getMin())) : length, DEFAULT_STEP_COUNT);
        double min = Math.floor(range.getMin() / step) * step;
        double max = Math.ceil(range.getMax() / step) * step;
        if (max == min) {
            max = min + step;
        }
        range.set(min, max);
    }

    public double[] computeSteps(IlvDataInterval range, int maxSteps) {
        if (range.isEmpty() || range.getLength() == 0 || Double.isInfinite(range.getLength())) {
            return new double[0];
        }
        double step = niceStep(range.getLength(), Math.max(1, maxSteps));
        double first = Math.ceil(range.getMin() / step) * step;
        int count = (int) Math.floor((range.getMax() - first) / step + 1e-9) + 1;
        double[] steps = new double[Math.max(0, count)];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = first + i * step;
        }
        return steps;
    }

    static String formatNumber(double value) {
        if (Math.abs(value) < 1e-12) {
            return "0";
        }
        return new DecimalFormat(Math.abs(value) >= 1e7 || Math.abs(value) < 1e-3 ? "0.###E0" : "#,##0.###").format(value);
    }
}
