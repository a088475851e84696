package com.melsaro.diagnostics.client.component.view.chart.interactor;

import com.melsaro.diagnostics.client.component.view.ToolTipBuilder;
import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.InstanceTreeDataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.TrendDataSet;
import com.melsaro.diagnostics.common.data.graph.Trend;

import ilog.views.chart.IlvChartDataPicker;
import ilog.views.chart.IlvDefaultChartDataPicker;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.interactor.IlvChartInfoViewInteractor;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * The tooltip interactor used on the chart.
 *
 * The infoView identifies which series to display according to the proximity
 * of the mouse. A point counts as hovered when the mouse is closer than 2.5.
 *
 */
public class DisplayNameTooltipInteractor extends IlvChartInfoViewInteractor {

    /** Picks instance tree data. */
    private final InstanceTreeDataPicker instanceTreeDataPicker;

    /** Cursor used to indicate if the user is hovering over a point. */
    private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /** Cursor used to indicate if the user not hovering over a point. */
    private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    /** Indicates which cursor is currently displayed. */
    private Cursor currentCursor;

    /**
     * The picker used to compute the distance between the mouse and the highlighted point.
     */
    private IlvDefaultChartDataPicker picker = new IlvDefaultChartDataPicker(0, 0, 2);

    /** Indicated whether the mouse is currently on the point or not. */
    private boolean currentlyOnPoint = false;

    /** Indicates if the chart currently has a highlited point. */
    private boolean currentlyHighlighted = false;

    /** Handle to last known highlighted point. */
    private IlvDisplayPoint lastKnownHighlightedPoint;

    /**
     * Constructor.
     *
     * @param instanceTreeDataPicker picks instance tree data.
     */
    public DisplayNameTooltipInteractor(final InstanceTreeDataPicker instanceTreeDataPicker) {
        this.instanceTreeDataPicker = instanceTreeDataPicker;
        this.currentCursor = DEFAULT_CURSOR;
        // Mode 1 is used for both highlighting and picking; the proximity test in isOnPoint relies
        // on this setup.
        setHighlightMode(1);
        setPickingMode(1);
    }


    /**
     * This method processing the mouse move event over the chart's data area.
     * It first determines if a highlighted point has been found by a interactor
     * given a distance around the mouse pointer outside the interactors region.
     * If this distance is lower than the allowable distance around the mouse
     * then the chart shows a tooltip associated to that point.
     */
    @Override
    public void processMouseMotionEvent(final MouseEvent evt) {
        super.processMouseMotionEvent(evt);
        final IlvDisplayPoint highlightedPoint = getHighlightedPoint();
        final boolean newHighlight = (highlightedPoint != null);

        // When the highlight is lost, the tooltip is cleared and the state is reset.
        if ((newHighlight != this.currentlyHighlighted) && !newHighlight) {
            this.currentlyHighlighted = false;
            this.currentlyOnPoint = false;
            getChart().getChartArea().setToolTipText(null);
        } else {
            if (newHighlight) {
                this.currentlyHighlighted = true;
                // The tooltip is rebuilt only when the on-point state flips or the highlighted
                // point changes, which avoids resetting the text on every mouse move.
                if (this.currentlyOnPoint != isOnPoint(evt, highlightedPoint)) {
                    this.currentlyOnPoint = !this.currentlyOnPoint;
                    setTooltip(this.currentlyOnPoint);
                } else {
                    if (highlightedPoint != lastKnownHighlightedPoint) {
                        this.lastKnownHighlightedPoint = highlightedPoint;
                        setTooltip(this.currentlyOnPoint);
                    }
                }
            }
        }
    }

    /**
     * Determine if the mouse is currently over a point.
     *
     * @param event the event that triggered this check.
     * @param highlightedPoint The highlighted point.
     *
     * @return True if over a point; otherwise false.
     */
    private boolean isOnPoint(final MouseEvent event, final IlvDisplayPoint highlightedPoint) {
        if (highlightedPoint == null) {
            return false;
        }
        final IlvDataSet ds = highlightedPoint.getDataSet();
        // Instance tree points always count as on-point, whatever the distance.
        if (ds instanceof InstanceTreeDataSet) {
            return true;
        }

        final double px = event.getPoint().getX();
        final double py = event.getPoint().getY();
        final double hx = highlightedPoint.getXCoord();
        final double hy = highlightedPoint.getYCoord();
        // 2.5 is the hover radius in the picker's distance units, measured between screen
        // coordinates.
        return (picker.computeDistance(px, py, hx, hy) < 2.5);
    }

    /**
     * Sets the tooltip.
     *
     * @param onPoint when true, shows the point's info text - when false, the trend's name text.
     */
    private void setTooltip(final boolean onPoint) {
        String text = null;
        if (onPoint) {
            text = getInfoText(getHighlightedPoint());
        } else {
            final IlvDisplayPoint dp = getHighlightedPoint();
            // Off-point tooltips only exist for trend sets; for other sets the text stays null and
            // the tooltip is cleared.
            if (dp.getDataSet() instanceof TrendDataSet) {
                final TrendDataSet dataSet = (TrendDataSet) dp.getDataSet();
                final Trend trend = dataSet.getTrend();
                text = ToolTipBuilder.buildToolTipFromUniqueKey(trend.getUniqueKey(), null);
            }
        }
        getChart().getChartArea().setToolTipText(text);
    }

    /** {@inheritDoc} */
    @Override
    protected void doIt(final IlvDisplayPoint displayPoint, final boolean isHighlighted, final MouseEvent event) {
        // Show the hand cursor only over an instance tree point.
        boolean useHandCursor = false;
        if (isHighlighted && (displayPoint.getDataSet() instanceof InstanceTreeDataSet)) {
            useHandCursor = true;
        }
        if (useHandCursor) {
            if (HAND_CURSOR != currentCursor) { // optimization to prevent unnecessary setCursor
                setCursor(HAND_CURSOR);
                currentCursor = HAND_CURSOR;
            }
        } else {
            if (HAND_CURSOR == currentCursor) { // using hand cursor - just need to clear it
                // Clearing the cursor returns the previous one. If there was none, the default is
                // set explicitly.
                if (null == setCursor(null)) {  // clear previous cursor if there was one, reset to default if not
                    setCursor(DEFAULT_CURSOR);
                }
                currentCursor = DEFAULT_CURSOR;
            }
        }
    }

    /**
     * Returns the text displayed in a tooltip or an information view. This
     * method returns information associated to a display point. This method can
     * be overridden by subclasses to provide specific information
     *
     * @param pt
     *            The display point to which some information must be computed.
     * @return A string containing the text information associated to the
     *         specified display point.
     */
    @Override
    protected String getInfoText(final IlvDisplayPoint pt) {
        // This cast assumes every data set in the chart is a DataSet subclass.
        final DataSet dataSet = (DataSet) pt.getDataSet();

        // The instance tree data set doesn't have a trend.
        // A trend data set without a trend or trend data falls back to the default text.
        if (dataSet instanceof TrendDataSet) {
            final Trend trend = ((TrendDataSet) dataSet).getTrend();
            if ((trend == null) || (trend.getData() == null)) {
                return super.getInfoText(pt);
            }
        }
        return ToolTipBuilder.buildChartToolTip(pt, getChart().getXScale(), dataSet);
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
        // Instance tree points take priority over ordinary series points.
        IlvDisplayPoint displayPoint = instanceTreeDataPicker.pickData(picker);

        if (null == displayPoint) {
            displayPoint = super.pickData(picker);
        }

        return displayPoint;
    }
}
