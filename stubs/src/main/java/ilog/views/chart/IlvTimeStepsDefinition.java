/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): steps along a time axis whose values are milliseconds since the epoch.
 */
package ilog.views.chart;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IlvTimeStepsDefinition extends IlvStepsDefinition {

    private static final long[] UNITS = {
        1000L, 5000L, 15000L, 30000L, 60000L, 300000L, 900000L, 1800000L, 3600000L, 3 * 3600000L,
        6 * 3600000L, 12 * 3600000L, 86400000L, 7 * 86400000L, 30 * 86400000L, 365 * 86400000L
    };

    private long lastUnit = UNITS[0];

    public double[] computeSteps(IlvDataInterval range, int maxSteps) {
        if (range.isEmpty() || range.getLength() == 0) {
            return new double[0];
        }
        long unit = UNITS[UNITS.length - 1];
        for (long candidate : UNITS) {
            if (range.getLength() / candidate <= Math.max(1, maxSteps)) {
                unit = candidate;
                break;
            }
        }
        lastUnit = unit;
        double first = Math.ceil(range.getMin() / unit) * unit;
        int count = (int) Math.floor((range.getMax() - first) / unit) + 1;
        double[] steps = new double[Math.max(0, count)];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = first + (double) i * unit;
        }
        return steps;
    }

    /** The step length, in milliseconds, chosen by the last {@link #computeSteps} call. */
    public long getUnit() {
        return lastUnit;
    }

    public String computeLabel(double value) {
        String pattern = lastUnit >= 86400000L ? "MMM d" : lastUnit >= 60000L ? "HH:mm" : "HH:mm:ss";
        return new SimpleDateFormat(pattern).format(new Date((long) value));
    }
}
