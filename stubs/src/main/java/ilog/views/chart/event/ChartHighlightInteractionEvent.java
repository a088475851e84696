/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a data point was highlighted or lost its highlight.
 */
package ilog.views.chart.event;

import ilog.views.chart.IlvDisplayPoint;

public class ChartHighlightInteractionEvent extends ChartInteractionEvent {

    private final boolean highlighted;

    public ChartHighlightInteractionEvent(Object interactor, IlvDisplayPoint displayPoint, boolean highlighted) {
        super(interactor, displayPoint);
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
