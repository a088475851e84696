/*
 * Stand-in for the ILOG JViews Charts interface of the same name (commercial chart library): an ordered
 * list of (x, y) points.
 */
package ilog.views.chart.data;

import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.event.DataSetListener;

public interface IlvDataSet {

    String getName();

    int getDataCount();

    double getXData(int index);

    double getYData(int index);

    void addData(double x, double y);

    IlvDataInterval getXRange();

    IlvDataInterval getYRange();

    void addDataSetListener(DataSetListener listener);

    void removeDataSetListener(DataSetListener listener);
}
