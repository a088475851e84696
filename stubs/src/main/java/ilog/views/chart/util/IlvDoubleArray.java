/*
 * Stand-in for the ILOG JViews Charts class of the same name (commercial chart library, not served by
 * any registry): a growable array of doubles.
 */
package ilog.views.chart.util;

public class IlvDoubleArray {

    private double[] values;
    private int count;

    public IlvDoubleArray() {
        this(16);
    }

    public IlvDoubleArray(int capacity) {
        values = new double[Math.max(1, capacity)];
    }

    public IlvDoubleArray(double[] data, int count) {
        this.values = data.clone();
        this.count = Math.min(count, data.length);
    }

    public int size() {
        return count;
    }

    public double get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public void set(int index, double value) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        values[index] = value;
    }

    public void add(double value) {
        if (count == values.length) {
            double[] grown = new double[values.length * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    /** Removes the values from index <code>start</code> (inclusive) to <code>end</code> (exclusive). */
    public void remove(int start, int end) {
        if (start < 0 || end > count || start > end) {
            throw new ArrayIndexOutOfBoundsException(start);
        }
        System.arraycopy(values, end, values, start, count - end);
        count -= end - start;
    }

    public void clear() {
        count = 0;
    }

    public IlvDoubleArray copy() {
        return new IlvDoubleArray(values, count);
    }

    /** Shrinks the backing array to the number of values held. */
    public void trim() {
        if (values.length != count) {
            double[] trimmed = new double[Math.max(1, count)];
            System.arraycopy(values, 0, trimmed, 0, count);
            values = trimmed;
        }
    }

    /** The backing array; only the first {@link #size()} values are meaningful. */
    public double[] data() {
        return values;
    }

    public double[] toArray() {
        double[] result = new double[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
}
