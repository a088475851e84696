/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a rectangle of data space, an x interval and a y interval.
 */
package ilog.views.chart;

public class IlvDataWindow {

    public final IlvDataInterval xRange;
    public final IlvDataInterval yRange;

    public IlvDataWindow(double xMin, double xMax, double yMin, double yMax) {
        xRange = new IlvDataInterval(xMin, xMax);
        yRange = new IlvDataInterval(yMin, yMax);
    }

    public IlvDataInterval getXRange() {
        return new IlvDataInterval(xRange);
    }

    public IlvDataInterval getYRange() {
        return new IlvDataInterval(yRange);
    }

    public boolean isEmpty() {
        return xRange.isEmpty() || yRange.isEmpty();
    }

    public String toString() {
        return "x" + xRange + " y" + yRange;
    }
}
