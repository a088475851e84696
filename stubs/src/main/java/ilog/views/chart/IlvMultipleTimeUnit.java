/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a time unit made of several of another unit (5 seconds, 2 hours...); its steps are aligned on
 * multiples of the count.
 */
package ilog.views.chart;

import java.util.Calendar;

public class IlvMultipleTimeUnit extends IlvTimeUnit {

    private final IlvTimeUnit unit;
    private final int multiple;

    public IlvMultipleTimeUnit(IlvTimeUnit unit, int multiple) {
        super(unit.field, unit.getMillis() * multiple, null);
        this.unit = unit;
        this.multiple = multiple;
    }

    public String getFormatString() {
        return unit.getFormatString();
    }

    public Calendar previousUnitTime(Calendar cal) {
        unit.previousUnitTime(cal);
        if (multiple > 1 && field != Calendar.WEEK_OF_YEAR) {
            int min = cal.getActualMinimum(field);
            int value = cal.get(field);
            cal.set(field, value - (value - min) % multiple);
        }
        return cal;
    }

    public Calendar incrementTime(Calendar cal) {
        for (int i = 0; i < multiple; i++) {
            unit.incrementTime(cal);
        }
        return cal;
    }
}
