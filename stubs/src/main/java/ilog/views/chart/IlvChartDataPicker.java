/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): where and how near a point must be to be picked.
 */
package ilog.views.chart;

public interface IlvChartDataPicker {

    int getPickX();

    int getPickY();

    int getPickDistance();

    /** The distance between two screen points. */
    double computeDistance(double x1, double y1, double x2, double y2);
}
