/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): an interaction (pick, highlight) on a displayed data point.
 */
package ilog.views.chart.event;

import java.util.EventObject;

import ilog.views.chart.IlvDisplayPoint;

public class ChartInteractionEvent extends EventObject {

    private final IlvDisplayPoint displayPoint;

    public ChartInteractionEvent(Object interactor, IlvDisplayPoint displayPoint) {
        super(interactor);
        this.displayPoint = displayPoint;
    }

    public IlvDisplayPoint getDisplayPoint() {
        return displayPoint;
    }
}
