/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): lays legend items out in rows, with gaps between them.
 */
package ilog.views.chart;

import java.awt.FlowLayout;

public class IlvLegendLayout extends FlowLayout {

    public IlvLegendLayout() {
        super(FlowLayout.LEFT, 6, 2);
    }

    public void setHGap(int gap) {
        setHgap(gap);
    }

    public void setVGap(int gap) {
        setVgap(gap);
    }
}
