package com.melsaro.diagnostics.client.component.view.chart.interactor;

import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.resources.Icons;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.rc.retroweaver.runtime.Enum_;

import ilog.views.chart.IlvAxis;
import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.IlvScale;
import ilog.views.chart.interactor.IlvChartZoomInteractor;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

/**
 * This Zoom Interactor extends the ILog zoom interactor to include a separate zoom in and zoom down function.
 * <p/>
 * Implementation detail: while dragging, the cursor requested by the underlying chart's zooming is kept for zooming
 * in, and the custom zoom down cursor is shown while the selected range is zoomable.
 * <p/>
 * After each zoom the chart's scrollbar is updated to the new visible range.
 *
 */
public class VariableZoomInteractor extends IlvChartZoomInteractor {
    /**
     * Built once per class load; hotspot (4, 4) sits near the top-left of the zoom down icon.
     */
    private static final Cursor ZOOM_DOWN_CURSOR = createZoomDownCursor();

    /**
     * First cursor the superclass asked for during this operation; restored when the drag leaves a
     * zoomable range.
     */
    private Cursor zoomCursor;
    /**
     * Start of the drag as an x-axis value; -1 means no operation is in progress.
     */
    private double zoomStart;
    /**
     * True while the ZOOM_DOWN_CURSOR is shown; decides the ZoomMode passed to the chart in doIt.
     */
    private boolean zoomDown;
    private DiagnosticsChart diagnosticsChart =null;
    private IlvScale xScale = null;

    public final static class ZoomMode extends Enum_ {
        public static final ZoomMode ZOOM_IN = new ZoomMode("ZOOM_IN", 0);
        public static final ZoomMode ZOOM_DOWN = new ZoomMode("ZOOM_DOWN", 1);
        private static final ZoomMode[] VALUES = {ZOOM_IN, ZOOM_DOWN};

        public static final ZoomMode[] values() {
            return VALUES.clone();
        }

        public static ZoomMode valueOf(String name) {
            return (ZoomMode) Enum_.valueOf(ClassLiteral.getClass("com/melsaro/diagnostics/client/component/view/chart/interactor/VariableZoomInteractor$ZoomMode"),
                    name);
        }

        private ZoomMode(String name, int ordinal) {
            super(name, ordinal);
        }
    }

    public VariableZoomInteractor() {
        // Only zoom in along x is supported; zoom down is decided by this class, not the
        // superclass.
        setZoomOutAllowed(false);
        setYZoomAllowed(false);
        setAnimationStep(3);
        initState();
    }

    private static Cursor createZoomDownCursor() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image referenceImage = Icons.ZOOM_DOWN.getImage();
        return toolkit.createCustomCursor(referenceImage, new Point(4, 4), "zoomdown");
    }

    private DiagnosticsChart getDiagnosticsChart() {
        if (diagnosticsChart == null) {
            // Cached on first use; assumes the interactor is only ever attached to a
            // DiagnosticsChart, otherwise this cast fails.
            diagnosticsChart = (DiagnosticsChart) getChart();
        }
        return diagnosticsChart;
    }

    private void initState() {
        zoomStart = -1;
        zoomDown = false;
        zoomCursor = null;
    }

    private IlvScale getScale() {
        if (xScale == null) {
            // Cached on first use, so moving the interactor to another chart keeps the old scale.
            xScale = getChart().getXScale();
        }
        return xScale;
    }

    /**
     * Gets whether the specified point is in the allowed area for interaction, so that the events handled by the
     * Interactor are only those that are over the chart area.
     *
     * @param x The X coordinate of the point.
     * @param y The Y coordinate of the point.
     * @return true if the mouse event is over the visual chart area
     */
    public boolean isHandling(int x, int y) {
        // False while the chart area is not yet created, so no events are handled before layout.
        return (getChart().getChartArea() != null ? getChart().getChartArea().getPlotRect().contains(x, y) : false);
    }

    /**
     * Outside zoom-out, cursor requests from the superclass are swallowed; only the first is
     * remembered as zoomCursor and processMouseMotionEvent picks the shown cursor itself.
     */
    protected Cursor setCursor(Cursor cursor) {
        if (!isZoomingOut()) {
            if (zoomCursor == null) {
                zoomCursor = cursor;
            }
            return null; // block
        }
        return super.setCursor(cursor);
    }

    public void processMouseEvent(MouseEvent e) {
        if (e.getClickCount() == 2) {
            /* Ignore a click event having a click count of two, so that the superclass processMouseEvent does not
             * do anything. Otherwise, the other interactors might appear...
             */
            return;
        }
        super.processMouseEvent(e);
    }

    public void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        if (isZoomingOut()) {
            return;
        }

        if ((e.getID() == MouseEvent.MOUSE_DRAGGED) && isInOperation()) {
            // Converted to an axis value so it can be compared with zoomStart in the same units.
            double actualZoomEnd = getScale().toValue(e.getX(), e.getY());
            boolean isZoomableRange;
            // isZoomable expects (low, high), so the two ends are ordered before the call
            // whichever way the user drags.
            if (actualZoomEnd > zoomStart) {
                isZoomableRange = getDiagnosticsChart().isZoomable(zoomStart, actualZoomEnd);
            }
            else { //here the user is trying to zoom down in the other direction for the max zoom level
                isZoomableRange = getDiagnosticsChart().isZoomable(actualZoomEnd, zoomStart);
            }
            if ((!isZoomableRange) && zoomDown) { //switch out of zoom down
                super.setCursor(zoomCursor);
                zoomDown = false;
            }
            else if ((isZoomableRange) && !zoomDown) { //switch into zoom down
                super.setCursor(ZOOM_DOWN_CURSOR);
                zoomDown = true;
            }
            else if ((!isZoomableRange) && !zoomDown) { //zoom down, but set to cannot zoom
                super.setCursor(zoomCursor);
            }
        }
    }

    protected void doIt() {
        // The superclass applies the zoom first, so zoomChart and the scrollbar see the new
        // visible range.
        super.doIt();

        final ZoomMode zoomMode;
        if (zoomDown) {
            zoomMode = ZoomMode.ZOOM_DOWN;
        }
        else {
            zoomMode = ZoomMode.ZOOM_IN;
        }

        getDiagnosticsChart().zoomChart(zoomMode);
        IlvAxis xAxis = getDiagnosticsChart().getXAxis();
        IlvDataInterval visiRange = xAxis.getVisibleRange();
        IlvDataInterval dataRange = xAxis.getDataRange();
        // Scrollbar values are offsets from the data minimum. Example: data 100..500, visible
        // 200..300 gives dMax 400, vMin 100, vLength 100.
        double dMax = dataRange.getMax() - dataRange.getMin();
        double vMin = visiRange.getMin() - dataRange.getMin();
        double vLength = visiRange.getMax() - dataRange.getMin() - vMin;

        getDiagnosticsChart().attachScrollBar(vMin, vLength, dMax);
    }

    protected void abort() {
        super.abort();
        // State and cursor are reset after both abort and normal end so the next drag starts from
        // zoomStart -1 and no zoom down.
        initState();
        super.setCursor(Cursor.getDefaultCursor());
    }

    protected void endOperation(MouseEvent event) {
        super.endOperation(event);
        initState();
        super.setCursor(Cursor.getDefaultCursor());
    }

    protected void startOperation(MouseEvent event) {
        super.startOperation(event);
        // Recorded after the superclass starts the operation, in the same x-axis units used while
        // dragging.
        zoomStart = getScale().toValue(event.getX(), event.getY());
    }
}
