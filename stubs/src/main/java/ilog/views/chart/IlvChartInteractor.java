/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): base of the objects that turn mouse input on a chart into actions (zoom, pan, pick ...).
 */
package ilog.views.chart;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public abstract class IlvChartInteractor {

    private IlvChart chart;
    private int yAxisIndex;
    private boolean inOperation;

    public IlvChart getChart() {
        return chart;
    }

    /** Called by the chart when the interactor is added (chart) or removed (null). */
    void setChart(IlvChart chart) {
        this.chart = chart;
    }

    public int getYAxisIndex() {
        return yAxisIndex;
    }

    public void setYAxisIndex(int index) {
        this.yAxisIndex = index;
    }

    public IlvAxis getYAxis() {
        return chart.getYAxis(yAxisIndex);
    }

    /** Whether the interactor wants the mouse events at this point of the chart area. */
    public boolean isHandling(int x, int y) {
        return chart != null && chart.getChartArea().getPlotRect().contains(x, y);
    }

    public boolean isInOperation() {
        return inOperation;
    }

    public void processMouseEvent(MouseEvent event) {
    }

    public void processMouseMotionEvent(MouseEvent event) {
    }

    protected void startOperation(MouseEvent event) {
        inOperation = true;
        if (chart != null) {
            chart.getXAxis().setAdjusting(true);
        }
    }

    protected void endOperation(MouseEvent event) {
        inOperation = false;
        if (chart != null) {
            chart.getXAxis().setAdjusting(false);
        }
    }

    protected void abort(MouseEvent event) {
        endOperation(event);
    }

    /** Sets the cursor of the chart area and answers the one it replaces. */
    protected Cursor setCursor(Cursor cursor) {
        if (chart == null) {
            return null;
        }
        Cursor old = chart.getChartArea().getCursor();
        chart.getChartArea().setCursor(cursor);
        return old;
    }

    /** The nearest point of any viewable renderer on this interactor's y axis within the picker's reach. */
    protected IlvDisplayPoint pickData(IlvChartDataPicker picker) {
        if (chart == null) {
            return null;
        }
        IlvDisplayPoint best = null;
        double bestDistance = Double.MAX_VALUE;
        for (IlvChartRenderer renderer : chart.getRenderers()) {
            if (renderer.getYAxisIdx() != yAxisIndex && chart.getYAxisCount() > 1) {
                continue;
            }
            IlvDisplayPoint dp = renderer.pickData(picker);
            if (dp != null) {
                double d = picker.computeDistance(picker.getPickX(), picker.getPickY(), dp.getXCoord(), dp.getYCoord());
                if (best == null || d < bestDistance) {
                    best = dp;
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    /** Draws feedback (a rubber band, for example) over the plot; nothing by default. */
    protected void drawFeedback(Graphics2D g, Rectangle plotRect) {
    }
}
