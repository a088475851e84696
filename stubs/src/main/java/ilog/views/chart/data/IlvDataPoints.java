/*
 * Stand-in for the ILOG JViews Charts class of the same name (commercial chart library): a batch of
 * (x, y) points.
 */
package ilog.views.chart.data;

import ilog.views.chart.util.IlvDoubleArray;

public class IlvDataPoints {

    private final IlvDoubleArray xValues;
    private final IlvDoubleArray yValues;

    public IlvDataPoints(int capacity) {
        xValues = new IlvDoubleArray(capacity);
        yValues = new IlvDoubleArray(capacity);
    }

    public void add(double x, double y) {
        xValues.add(x);
        yValues.add(y);
    }

    public void add(IlvDataPoints points) {
        for (int i = 0; i < points.size(); i++) {
            add(points.xValues.get(i), points.yValues.get(i));
        }
    }

    public int size() {
        return xValues.size();
    }

    public double getX(int index) {
        return xValues.get(index);
    }

    public double getY(int index) {
        return yValues.get(index);
    }

    public double[] getXValues() {
        return xValues.toArray();
    }

    public double[] getYValues() {
        return yValues.toArray();
    }
}
