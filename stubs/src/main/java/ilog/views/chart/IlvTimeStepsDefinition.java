/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): steps along a time axis whose values are milliseconds since the epoch.
 */
package ilog.views.chart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IlvTimeStepsDefinition extends IlvStepsDefinition {

    private static final long[] UNITS = {
        1000L, 5000L, 15000L, 30000L, 60000L, 300000L, 900000L, 1800000L, 3600000L, 3 * 3600000L,
        6 * 3600000L, 12 * 3600000L, 86400000L, 7 * 86400000L, 30 * 86400000L, 365 * 86400000L
    };

    /** Most steps an axis is marked with; a longer range (such as one not set yet) gets none. */
    private static final int MAX_STEPS = 10000;

    private long lastUnit = UNITS[0];

    /** Calendar units to choose from, finest first; when null the fixed millisecond steps above are used. */
    private IlvTimeUnit[] autoUnits;
    private IlvTimeUnit timeUnit;

    public void setAutoUnits(IlvTimeUnit[] units) {
        this.autoUnits = units;
        this.timeUnit = null;
    }

    /** The unit of the last {@link #computeSteps} call (the finest automatic unit before any). */
    public IlvTimeUnit computeTimeUnit() {
        if (timeUnit != null) {
            return timeUnit;
        }
        return (autoUnits != null && autoUnits.length > 0) ? autoUnits[0] : new IlvMultipleTimeUnit(IlvTimeUnit.SECOND,
                (int) (lastUnit / 1000L));
    }

    public double[] computeSteps(IlvDataInterval range, int maxSteps) {
        if (range.isEmpty() || range.getLength() == 0) {
            return new double[0];
        }
        if (autoUnits != null && autoUnits.length > 0) {
            return computeUnitSteps(range, maxSteps);
        }
        long unit = UNITS[UNITS.length - 1];
        for (long candidate : UNITS) {
            if (range.getLength() / candidate <= Math.max(1, maxSteps)) {
                unit = candidate;
                break;
            }
        }
        lastUnit = unit;
        if (range.getLength() / unit > MAX_STEPS) {
            return new double[0];
        }
        double first = Math.ceil(range.getMin() / unit) * unit;
        int count = (int) Math.floor((range.getMax() - first) / unit) + 1;
        double[] steps = new double[Math.max(0, count)];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = first + (double) i * unit;
        }
        return steps;
    }

    private double[] computeUnitSteps(IlvDataInterval range, int maxSteps) {
        IlvTimeUnit unit = autoUnits[autoUnits.length - 1];
        for (IlvTimeUnit candidate : autoUnits) {
            if (range.getLength() / candidate.getMillis() <= Math.max(1, maxSteps)) {
                unit = candidate;
                break;
            }
        }
        timeUnit = unit;
        lastUnit = (long) unit.getMillis();
        if (range.getLength() / unit.getMillis() > MAX_STEPS) {
            return new double[0];
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) range.getMin());
        unit.previousUnitTime(cal);
        List<Double> steps = new ArrayList<Double>();
        while (cal.getTimeInMillis() <= range.getMax()) {
            if (cal.getTimeInMillis() >= range.getMin()) {
                steps.add((double) cal.getTimeInMillis());
            }
            unit.incrementTime(cal);
        }
        double[] result = new double[steps.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = steps.get(i);
        }
        return result;
    }

    /** The step length, in milliseconds, chosen by the last {@link #computeSteps} call. */
    public long getUnit() {
        return lastUnit;
    }

    public String computeLabel(double value) {
        if (timeUnit != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis((long) value);
            return timeUnit.format(new SimpleDateFormat(), cal);
        }
        String pattern = lastUnit >= 86400000L ? "MMM d" : lastUnit >= 60000L ? "HH:mm" : "HH:mm:ss";
        return new SimpleDateFormat(pattern).format(new Date((long) value));
    }
}
