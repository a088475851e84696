/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a closed interval [min, max] of data values; empty while min > max.
 */
package ilog.views.chart;

public class IlvDataInterval {

    public double min;
    public double max;

    /** An empty interval. */
    public IlvDataInterval() {
        this.min = Double.POSITIVE_INFINITY;
        this.max = Double.NEGATIVE_INFINITY;
    }

    public IlvDataInterval(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public IlvDataInterval(IlvDataInterval other) {
        this(other.min, other.max);
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void set(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public boolean isEmpty() {
        return min > max;
    }

    public double getLength() {
        return isEmpty() ? 0 : max - min;
    }

    public boolean isInside(double value) {
        return value >= min && value <= max;
    }

    /** Widens this interval to hold <code>value</code>. */
    public void add(double value) {
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    /** Widens this interval to hold <code>other</code>; an empty or null interval changes nothing. */
    public void add(IlvDataInterval other) {
        if (other == null || other.isEmpty()) {
            return;
        }
        add(other.min);
        add(other.max);
    }

    public boolean equals(Object o) {
        if (!(o instanceof IlvDataInterval)) {
            return false;
        }
        IlvDataInterval other = (IlvDataInterval) o;
        return (isEmpty() && other.isEmpty()) || (min == other.min && max == other.max);
    }

    public int hashCode() {
        return Double.valueOf(min).hashCode() * 31 + Double.valueOf(max).hashCode();
    }

    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
