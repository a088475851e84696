/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a data point as shown by a renderer: its data set, index, values and position on screen.
 */
package ilog.views.chart;

import ilog.views.chart.data.IlvDataSet;

public class IlvDisplayPoint {

    public IlvChartRenderer renderer;
    public IlvDataSet dataSet;
    public int index;
    public double xData;
    public double yData;
    public int xCoord;
    public int yCoord;

    public IlvDisplayPoint(IlvChartRenderer renderer, IlvDataSet dataSet, int index, int xCoord, int yCoord) {
        this.renderer = renderer;
        this.dataSet = dataSet;
        this.index = index;
        this.xData = dataSet.getXData(index);
        this.yData = dataSet.getYData(index);
        this.xCoord = xCoord;
        this.yCoord = yCoord;
    }

    public IlvChartRenderer getRenderer() {
        return renderer;
    }

    public IlvDataSet getDataSet() {
        return dataSet;
    }

    public int getIndex() {
        return index;
    }

    public double getXData() {
        return xData;
    }

    public double getYData() {
        return yData;
    }

    public int getXCoord() {
        return xCoord;
    }

    public int getYCoord() {
        return yCoord;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IlvDisplayPoint)) {
            return false;
        }
        IlvDisplayPoint other = (IlvDisplayPoint) o;
        return other.renderer == renderer && other.dataSet == dataSet && other.index == index;
    }

    public int hashCode() {
        return System.identityHashCode(dataSet) * 31 + index;
    }
}
