/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): told of chart interactions.
 */
package ilog.views.chart.event;

import java.util.EventListener;

public interface ChartInteractionListener extends EventListener {

    void interactionPerformed(ChartInteractionEvent event);
}
