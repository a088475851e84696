/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a picker at a fixed screen point, measuring euclidean distance.
 */
package ilog.views.chart;

public class IlvDefaultChartDataPicker implements IlvChartDataPicker {

    private int pickX;
    private int pickY;
    private final int pickDistance;

    public IlvDefaultChartDataPicker(int pickX, int pickY, int pickDistance) {
        this.pickX = pickX;
        this.pickY = pickY;
        this.pickDistance = pickDistance;
    }

    public void setPickPoint(int x, int y) {
        this.pickX = x;
        this.pickY = y;
    }

    public int getPickX() {
        return pickX;
    }

    public int getPickY() {
        return pickY;
    }

    public int getPickDistance() {
        return pickDistance;
    }

    public double computeDistance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }
}
