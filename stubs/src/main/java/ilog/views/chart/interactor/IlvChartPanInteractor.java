/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): moves the visible x range by dragging the plot.
 */
package ilog.views.chart.interactor;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import ilog.views.chart.IlvAxis;
import ilog.views.chart.IlvChartInteractor;
import ilog.views.chart.IlvDataInterval;

public class IlvChartPanInteractor extends IlvChartInteractor {

    private int lastX;

    public void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)) {
            lastX = e.getX();
            startOperation(e);
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            e.consume();
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED && isInOperation()) {
            endOperation(e);
            setCursor(Cursor.getDefaultCursor());
            e.consume();
        }
    }

    public void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && isInOperation()) {
            IlvAxis axis = getChart().getXAxis();
            double from = getChart().getXScale().toValue(lastX, e.getY());
            double to = getChart().getXScale().toValue(e.getX(), e.getY());
            IlvDataInterval visible = axis.getVisibleRange();
            double shift = from - to;
            axis.setVisibleRange(visible.getMin() + shift, visible.getMax() + shift);
            lastX = e.getX();
            e.consume();
        }
    }
}
