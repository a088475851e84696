/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): highlights the data point under the mouse and tells listeners when it changes.
 */
package ilog.views.chart.interactor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import ilog.views.chart.IlvChartDataPicker;
import ilog.views.chart.IlvChartInteractor;
import ilog.views.chart.IlvDefaultChartDataPicker;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.event.ChartHighlightInteractionEvent;
import ilog.views.chart.event.ChartInteractionListener;

public class IlvChartHighlightInteractor extends IlvChartInteractor {

    /** Highlight mode: the whole data set of the point. */
    public static final int DATASET = 0;
    /** Highlight mode: the single point. */
    public static final int POINT = 1;

    private int pickingMode = IlvChartPickInteractor.NEARE_POINT;
    private int highlightMode = POINT;
    private int pickDistance = 5;
    private IlvDisplayPoint highlighted;
    private final List<ChartInteractionListener> listeners = new ArrayList<ChartInteractionListener>();

    public void setPickingMode(int mode) {
        this.pickingMode = mode;
    }

    public int getPickingMode() {
        return pickingMode;
    }

    public void setHighlightMode(int mode) {
        this.highlightMode = mode;
    }

    public int getHighlightMode() {
        return highlightMode;
    }

    public IlvDisplayPoint getHighlightedPoint() {
        return highlighted;
    }

    public void addChartInteractionListener(ChartInteractionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChartInteractionListener(ChartInteractionListener listener) {
        listeners.remove(listener);
    }

    public void processMouseMotionEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_DRAGGED) {
            IlvDisplayPoint dp = pickData(new IlvDefaultChartDataPicker(event.getX(), event.getY(), pickDistance));
            changeHighlight(dp, event);
        }
    }

    public void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_EXITED) {
            changeHighlight(null, event);
        }
    }

    private void changeHighlight(IlvDisplayPoint dp, MouseEvent event) {
        if (dp == null ? highlighted == null : dp.equals(highlighted)) {
            return;
        }
        IlvDisplayPoint old = highlighted;
        highlighted = dp;
        if (old != null) {
            doIt(old, false, event);
        }
        if (dp != null) {
            doIt(dp, true, event);
        }
    }

    /** Acts on a change of highlight; by default it tells the listeners. */
    protected void doIt(IlvDisplayPoint dp, boolean highlight, MouseEvent event) {
        ChartHighlightInteractionEvent evt = new ChartHighlightInteractionEvent(this, dp, highlight);
        for (ChartInteractionListener listener : new ArrayList<ChartInteractionListener>(listeners)) {
            listener.interactionPerformed(evt);
        }
    }

    protected IlvDisplayPoint pickData(IlvChartDataPicker picker) {
        return super.pickData(picker);
    }
}
