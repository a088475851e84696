package com.melsaro.diagnostics.client.component.view.chart.interactor;

import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.common.data.graph.EntityKey;

import ilog.views.chart.IlvChartDataPicker;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.interactor.IlvChartPickInteractor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * This is the pick interactor for the chart. It overrides the
 * processMouseEvent method in order to provide different event handling.
 *
 */
public class PickInteractor extends IlvChartPickInteractor {

    /** Used to fire events when series are selected. */
    private final SwingEventListenable<DiagnosticsView.Listener> listenable;

    /** Picks instance tree data. */
    private final InstanceTreeDataPicker instanceTreeDataPicker;


    /**
     * Constructor.
     *
     * @param listenable listenable for series selected events.
     * @param instanceTreeDataPicker picks instance tree data.
     */
    public PickInteractor(final SwingEventListenable<DiagnosticsView.Listener> listenable,
                          final InstanceTreeDataPicker instanceTreeDataPicker) {
        this.listenable = listenable;
        this.instanceTreeDataPicker = instanceTreeDataPicker;
    }

    /**
     * Processes a mouse event not consumed by other interactors in the
     * multiple interactors stack.
     * We redefine this method to fire a series selected event on a single click.
     *
     * @param mouseEvent the specified mouse event.
     */
    @Override
    public void processMouseEvent(final MouseEvent mouseEvent) {
        // Only single clicks are handled, so double clicks are neither picked nor forwarded.
        if (1 != mouseEvent.getClickCount()) {
            return;
        }

        if (isPickingEvent(mouseEvent)) {
            final IlvDisplayPoint point = pickData(mouseEvent);
            if (null != point) {
                final IlvDataSet dataSet = point.getDataSet();
                final EntityKey trendKey;
                if (dataSet instanceof DataSet) {
                    // Sets that are not DataSets report a null key, and listeners get null in that
                    // case.
                    trendKey = ((DataSet) dataSet).getTrendKey();
                } else {
                    trendKey = null;
                }
                listenable.getInputListener().seriesSelected(trendKey);
            }
        }
        // A fresh copy that is not consumed is passed on, so the superclass still sees the event
        // even if it was consumed earlier.
        super.processMouseEvent(createUnconsumedMouseEvent(mouseEvent));
    }

    /**
     * Determines the given event is a picking event.
     *
     * @param event the given Mouse event
     * @return true iff the event is a mouse press triggering a pick
     * event
     */
    @Override
    protected boolean isPickingEvent(final MouseEvent event) {
        // Picking happens on press, not on release or click.
        return event.getID() == MouseEvent.MOUSE_PRESSED;
    }

    /**
     * Creates an unconsumed mouse event from a mouse event.
     *
     * @param mouseEvent the event to include.
     *
     * @return the unconsumed event.
     */
    private MouseEvent createUnconsumedMouseEvent(final MouseEvent mouseEvent) {
        final MouseEvent newMouseEvent = new MouseEvent((Component) mouseEvent.getSource(),
            mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(),
            mouseEvent.getX(), mouseEvent.getY(), mouseEvent.getClickCount(),
            mouseEvent.isPopupTrigger(), mouseEvent.getButton());

        return newMouseEvent;
    }

    /**
     * Retrieves the picked display point, preferring instance tree points
     * over the default picking.
     *
     * @param picker
     *            the specified chart data picker
     * @see IlvChartDataPicker#computeDistance(double, double, double, double)
     * @see #setPickingMode
     *
     * @return the picked display point or
     *         null if no display point was picked.
     */
    @Override
    protected IlvDisplayPoint pickData(final IlvChartDataPicker picker) {
        // Instance tree points take priority, as in DisplayNameTooltipInteractor.
        IlvDisplayPoint displayPoint = instanceTreeDataPicker.pickData(picker);

        if (null == displayPoint) {
            displayPoint = super.pickData(picker);
        }

        return displayPoint;
    }

    /**
     * Executed when the processing of this interactor is finished.
     */
    @Override
    protected void endOperation(final MouseEvent evt) {
        super.endOperation(evt);
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Executed when the user is aborting the processing of this interactor.
     * Ends the operation and resets the cursor.
     */
    @Override
    protected void abort(final MouseEvent evt) {
        // Abort runs the same cleanup as a normal end.
        super.endOperation(evt);
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
}
