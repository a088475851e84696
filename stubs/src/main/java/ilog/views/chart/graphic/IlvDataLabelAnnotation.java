/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): writes the label of a data point (the data set's label, else its y value) just above the point.
 */
package ilog.views.chart.graphic;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvLabelRenderer;
import ilog.views.chart.data.IlvDefaultDataSet;

public class IlvDataLabelAnnotation implements IlvDataAnnotation {

    private final IlvLabelRenderer labelRenderer;

    public IlvDataLabelAnnotation() {
        this(new IlvLabelRenderer());
    }

    public IlvDataLabelAnnotation(IlvLabelRenderer labelRenderer) {
        this.labelRenderer = labelRenderer;
    }

    public void draw(Graphics2D g, IlvDisplayPoint dp) {
        String text = null;
        if (dp.getDataSet() instanceof IlvDefaultDataSet) {
            text = ((IlvDefaultDataSet) dp.getDataSet()).getDataLabel(dp.getIndex());
        }
        if (text == null) {
            text = new ilog.views.chart.IlvDefaultStepsDefinition().computeLabel(dp.getYData());
        }
        Rectangle box = labelRenderer.getBounds(g, dp.getXCoord(), dp.getYCoord(), text);
        labelRenderer.paintLabel(g, dp.getXCoord(), dp.getYCoord() - box.height / 2 - 2, text);
    }
}
