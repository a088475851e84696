/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a change of the data range or visible range of an axis.
 */
package ilog.views.chart.event;

import java.util.EventObject;

import ilog.views.chart.IlvAxis;

public class AxisRangeEvent extends EventObject {

    private final boolean visibleRange;
    private final boolean changed;
    private final boolean adjusting;
    private final double oldMin;
    private final double oldMax;
    private final double newMin;
    private final double newMax;

    public AxisRangeEvent(IlvAxis axis, boolean visibleRange, boolean changed, boolean adjusting,
                          double oldMin, double oldMax, double newMin, double newMax) {
        super(axis);
        this.visibleRange = visibleRange;
        this.changed = changed;
        this.adjusting = adjusting;
        this.oldMin = oldMin;
        this.oldMax = oldMax;
        this.newMin = newMin;
        this.newMax = newMax;
    }

    public IlvAxis getAxis() {
        return (IlvAxis) getSource();
    }

    /** True once the range has changed; false for the notice sent before the change. */
    public boolean isChangedEvent() {
        return changed;
    }

    public boolean isAboutToChangeEvent() {
        return !changed;
    }

    public boolean isVisibleRangeEvent() {
        return visibleRange;
    }

    public boolean isDataRangeEvent() {
        return !visibleRange;
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    public double getOldMin() {
        return oldMin;
    }

    public double getOldMax() {
        return oldMax;
    }

    public double getNewMin() {
        return newMin;
    }

    public double getNewMax() {
        return newMax;
    }
}
