/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a change of an axis property other than its ranges.
 */
package ilog.views.chart.event;

import java.util.EventObject;

import ilog.views.chart.IlvAxis;

public class AxisChangeEvent extends EventObject {

    /** The axis entered or left an adjusting (interactive) state. */
    public static final int ADJUSTMENT_CHANGE = 1;
    /** The axis was reversed. */
    public static final int ORIENTATION_CHANGE = 2;

    private final int type;
    private final boolean adjusting;

    public AxisChangeEvent(IlvAxis axis, int type, boolean adjusting) {
        super(axis);
        this.type = type;
        this.adjusting = adjusting;
    }

    public IlvAxis getAxis() {
        return (IlvAxis) getSource();
    }

    public int getType() {
        return type;
    }

    public boolean isAdjusting() {
        return adjusting;
    }
}
