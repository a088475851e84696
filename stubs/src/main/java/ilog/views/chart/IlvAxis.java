/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): one axis of a chart: the range of its data and the part of it in view.
 */
package ilog.views.chart;

import java.util.ArrayList;
import java.util.List;

import ilog.views.chart.event.AxisChangeEvent;
import ilog.views.chart.event.AxisListener;
import ilog.views.chart.event.AxisRangeEvent;

public class IlvAxis {

    private final IlvDataInterval dataRange = new IlvDataInterval(0, 1);
    private final IlvDataInterval visibleRange = new IlvDataInterval(0, 1);
    private boolean autoDataMin = true;
    private boolean autoDataMax = true;
    private boolean autoVisibleRange = true;
    private boolean reversed;
    private boolean adjusting;
    private final List<AxisListener> listeners = new ArrayList<AxisListener>();

    public IlvDataInterval getDataRange() {
        return new IlvDataInterval(dataRange);
    }

    public double getDataMin() {
        return dataRange.getMin();
    }

    public double getDataMax() {
        return dataRange.getMax();
    }

    public IlvDataInterval getVisibleRange() {
        return new IlvDataInterval(visibleRange);
    }

    public double getVisibleMin() {
        return visibleRange.getMin();
    }

    public double getVisibleMax() {
        return visibleRange.getMax();
    }

    public boolean isAutoDataRange() {
        return autoDataMin && autoDataMax;
    }

    /** With auto data range the chart sets the data range from the data its renderers show. */
    public void setAutoDataRange(boolean auto) {
        autoDataMin = auto;
        autoDataMax = auto;
    }

    public boolean isAutoVisibleRange() {
        return autoVisibleRange;
    }

    /** With auto visible range the whole data range is in view. */
    public void setAutoVisibleRange(boolean auto) {
        autoVisibleRange = auto;
        if (auto) {
            changeVisibleRange(dataRange.getMin(), dataRange.getMax());
        }
    }

    /** Sets the data range and stops computing it from the data. */
    public void setDataRange(double min, double max) {
        autoDataMin = false;
        autoDataMax = false;
        changeDataRange(min, max);
    }

    public void setDataRange(IlvDataInterval range) {
        setDataRange(range.getMin(), range.getMax());
    }

    public void setDataMin(double min) {
        autoDataMin = false;
        changeDataRange(min, dataRange.getMax());
    }

    public void setDataMax(double max) {
        autoDataMax = false;
        changeDataRange(dataRange.getMin(), max);
    }

    /** Sets the range in view, which stops the automatic visible range. */
    public void setVisibleRange(double min, double max) {
        autoVisibleRange = false;
        changeVisibleRange(min, max);
    }

    public void setVisibleRange(IlvDataInterval range) {
        setVisibleRange(range.getMin(), range.getMax());
    }

    /** Called by the chart with the range of the data shown on this axis. */
    void autoUpdate(IlvDataInterval computed) {
        if (computed == null || computed.isEmpty()) {
            return;
        }
        double min = autoDataMin ? computed.getMin() : dataRange.getMin();
        double max = autoDataMax ? computed.getMax() : dataRange.getMax();
        if (min == max) {
            max = min + 1;
        }
        if (autoDataMin || autoDataMax) {
            changeDataRange(min, max);
        }
    }

    private void changeDataRange(double min, double max) {
        if (min == dataRange.getMin() && max == dataRange.getMax()) {
            return;
        }
        double oldMin = dataRange.getMin();
        double oldMax = dataRange.getMax();
        fire(new AxisRangeEvent(this, false, false, adjusting, oldMin, oldMax, min, max));
        dataRange.set(min, max);
        fire(new AxisRangeEvent(this, false, true, adjusting, oldMin, oldMax, min, max));
        if (autoVisibleRange) {
            changeVisibleRange(min, max);
        }
    }

    private void changeVisibleRange(double min, double max) {
        if (min == visibleRange.getMin() && max == visibleRange.getMax()) {
            return;
        }
        double oldMin = visibleRange.getMin();
        double oldMax = visibleRange.getMax();
        fire(new AxisRangeEvent(this, true, false, adjusting, oldMin, oldMax, min, max));
        visibleRange.set(min, max);
        fire(new AxisRangeEvent(this, true, true, adjusting, oldMin, oldMax, min, max));
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        if (this.reversed != reversed) {
            this.reversed = reversed;
            fire(new AxisChangeEvent(this, AxisChangeEvent.ORIENTATION_CHANGE, adjusting));
        }
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    /** Marks the start or end of an interactive change (a drag); listeners hear of both. */
    public void setAdjusting(boolean adjusting) {
        if (this.adjusting != adjusting) {
            this.adjusting = adjusting;
            fire(new AxisChangeEvent(this, AxisChangeEvent.ADJUSTMENT_CHANGE, adjusting));
        }
    }

    public void addAxisListener(AxisListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAxisListener(AxisListener listener) {
        listeners.remove(listener);
    }

    private void fire(Object event) {
        for (AxisListener listener : new ArrayList<AxisListener>(listeners)) {
            if (event instanceof AxisRangeEvent) {
                listener.axisRangeChanged((AxisRangeEvent) event);
            } else {
                listener.axisChanged((AxisChangeEvent) event);
            }
        }
    }
}
