/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a legend item for a renderer: its style as symbol, its legend text as label.
 */
package ilog.views.chart;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class IlvRendererLegendItem extends IlvLegendItem {

    private final IlvChartRenderer renderer;

    public IlvRendererLegendItem(IlvChartRenderer renderer) {
        super(null);
        this.renderer = renderer;
    }

    public IlvChartRenderer getRenderer() {
        return renderer;
    }

    public String getLabel() {
        String label = super.getLabel();
        return label != null ? label : renderer.getLegendText(this);
    }

    protected void drawSymbol(Graphics2D g, int x, int y, int w, int h) {
        IlvStyle style = renderer.getLegendStyle();
        if (style == null) {
            return;
        }
        if (style.isFillOn()) {
            style.renderShape(g, new Rectangle2D.Double(x + 1, y + 1, w - 2, h - 2));
        } else {
            style.draw(g, new Line2D.Double(x, y + h / 2.0, x + w, y + h / 2.0));
        }
    }
}
