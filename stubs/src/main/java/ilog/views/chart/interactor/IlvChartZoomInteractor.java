/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): zooms to the x range (and y range, when allowed) dragged over the plot.
 */
package ilog.views.chart.interactor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import ilog.views.chart.IlvAxis;
import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvChartInteractor;
import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.IlvDataWindow;

public class IlvChartZoomInteractor extends IlvChartInteractor {

    private boolean zoomOutAllowed = true;
    private boolean yZoomAllowed = true;
    private int animationStep;
    private boolean zoomingOut;
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    public void setZoomOutAllowed(boolean allowed) {
        this.zoomOutAllowed = allowed;
    }

    public boolean isZoomOutAllowed() {
        return zoomOutAllowed;
    }

    public void setYZoomAllowed(boolean allowed) {
        this.yZoomAllowed = allowed;
    }

    public boolean isYZoomAllowed() {
        return yZoomAllowed;
    }

    /** The number of intermediate steps of the zoom animation (0: none). */
    public void setAnimationStep(int steps) {
        this.animationStep = Math.max(0, steps);
    }

    public int getAnimationStep() {
        return animationStep;
    }

    /** Whether the current drag zooms out (started with Shift held, when zooming out is allowed). */
    public boolean isZoomingOut() {
        return zoomingOut;
    }

    public void processMouseEvent(MouseEvent e) {
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            if (SwingUtilities.isLeftMouseButton(e) && !isInOperation()) {
                zoomingOut = zoomOutAllowed && e.isShiftDown();
                startX = endX = e.getX();
                startY = endY = e.getY();
                startOperation(e);
                e.consume();
            }
            break;
        case MouseEvent.MOUSE_RELEASED:
            if (isInOperation()) {
                endX = e.getX();
                endY = e.getY();
                if (Math.abs(endX - startX) < 3 && (!yZoomAllowed || Math.abs(endY - startY) < 3)) {
                    abort();
                    endOperation(e);
                } else {
                    doIt();
                    endOperation(e);
                }
                getChart().getChartArea().repaint();
                e.consume();
            }
            break;
        default:
            break;
        }
    }

    public void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && isInOperation()) {
            endX = e.getX();
            endY = e.getY();
            getChart().getChartArea().repaint();
            e.consume();
        }
    }

    /** The data window dragged over; null when there is none. */
    protected IlvDataWindow getZoomedDataWindow() {
        IlvChart chart = getChart();
        if (chart == null || !isInOperation()) {
            return null;
        }
        double x1 = chart.getXScale().toValue(startX, startY);
        double x2 = chart.getXScale().toValue(endX, endY);
        IlvAxis yAxis = getYAxis();
        IlvDataInterval yRange = yAxis.getVisibleRange();
        double y1 = yRange.getMin();
        double y2 = yRange.getMax();
        if (yZoomAllowed && chart.getScale(yAxis) != null) {
            y1 = chart.getScale(yAxis).toValue(startX, startY);
            y2 = chart.getScale(yAxis).toValue(endX, endY);
        }
        return new IlvDataWindow(Math.min(x1, x2), Math.max(x1, x2), Math.min(y1, y2), Math.max(y1, y2));
    }

    /** Applies the zoom: the axes show the zoomed window (or, zooming out, the window grows by as much). */
    protected void doIt() {
        IlvDataWindow window = getZoomedDataWindow();
        IlvChart chart = getChart();
        if (window == null || chart == null || window.getXRange().getLength() <= 0) {
            return;
        }
        IlvDataInterval x = window.getXRange();
        IlvDataInterval y = window.getYRange();
        if (zoomingOut) {
            IlvDataInterval vx = chart.getXAxis().getVisibleRange();
            double factor = vx.getLength() / x.getLength();
            double center = (x.getMin() + x.getMax()) / 2;
            x = new IlvDataInterval(center - vx.getLength() * factor / 2, center + vx.getLength() * factor / 2);
        }
        chart.getXAxis().setVisibleRange(x);
        if (yZoomAllowed && !zoomingOut && y.getLength() > 0) {
            getYAxis().setVisibleRange(y);
        }
    }

    /** Gives up the current zoom without applying it. */
    protected void abort() {
        startX = endX;
        startY = endY;
    }

    protected void endOperation(MouseEvent e) {
        super.endOperation(e);
        zoomingOut = false;
    }

    protected void drawFeedback(Graphics2D g, Rectangle plot) {
        if (!isInOperation() || startX == endX) {
            return;
        }
        int x = Math.min(startX, endX);
        int w = Math.abs(endX - startX);
        int y = yZoomAllowed ? Math.min(startY, endY) : plot.y;
        int h = yZoomAllowed ? Math.abs(endY - startY) : plot.height;
        g.setColor(new Color(0, 0, 128, 40));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(0, 0, 128, 160));
        g.drawRect(x, y, w, h);
    }
}
