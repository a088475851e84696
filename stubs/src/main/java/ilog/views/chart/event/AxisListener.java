/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): told of axis changes.
 */
package ilog.views.chart.event;

import java.util.EventListener;

public interface AxisListener extends EventListener {

    void axisRangeChanged(AxisRangeEvent evt);

    void axisChanged(AxisChangeEvent evt);
}
