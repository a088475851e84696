/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): tells listeners which data point the mouse picks (by default: a click of the first button).
 */
package ilog.views.chart.interactor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import ilog.views.chart.IlvChartDataPicker;
import ilog.views.chart.IlvChartInteractor;
import ilog.views.chart.IlvDefaultChartDataPicker;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.event.ChartInteractionEvent;
import ilog.views.chart.event.ChartInteractionListener;

public class IlvChartPickInteractor extends IlvChartInteractor {

    /** Picking mode: the nearest point within the pick distance. */
    public static final int NEARE_POINT = 0;
    /** Picking mode: the item (point or bar) under the mouse. */
    public static final int ITEM = 1;

    private int pickingMode = NEARE_POINT;
    private int pickDistance = 5;
    private final List<ChartInteractionListener> listeners = new ArrayList<ChartInteractionListener>();

    public int getPickingMode() {
        return pickingMode;
    }

    public void setPickingMode(int mode) {
        this.pickingMode = mode;
    }

    public void addChartInteractionListener(ChartInteractionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChartInteractionListener(ChartInteractionListener listener) {
        listeners.remove(listener);
    }

    protected void fireChartInteractionEvent(ChartInteractionEvent event) {
        for (ChartInteractionListener listener : new ArrayList<ChartInteractionListener>(listeners)) {
            listener.interactionPerformed(event);
        }
    }

    protected boolean isPickingEvent(MouseEvent event) {
        return event.getID() == MouseEvent.MOUSE_CLICKED && SwingUtilities.isLeftMouseButton(event);
    }

    public void processMouseEvent(MouseEvent event) {
        if (isPickingEvent(event)) {
            IlvDisplayPoint dp = pickData(event);
            if (dp != null) {
                fireChartInteractionEvent(new ChartInteractionEvent(this, dp));
                event.consume();
            }
        }
    }

    protected IlvDisplayPoint pickData(MouseEvent event) {
        return pickData(new IlvDefaultChartDataPicker(event.getX(), event.getY(), pickDistance));
    }

    protected IlvDisplayPoint pickData(IlvChartDataPicker picker) {
        return super.pickData(picker);
    }
}
