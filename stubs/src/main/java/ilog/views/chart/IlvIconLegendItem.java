/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a legend item showing an icon.
 */
package ilog.views.chart;

import java.awt.Graphics2D;

import javax.swing.Icon;

public class IlvIconLegendItem extends IlvLegendItem {

    private Icon icon;

    public IlvIconLegendItem(String label, Icon icon) {
        super(label);
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        repaint();
    }

    protected void drawSymbol(Graphics2D g, int x, int y, int w, int h) {
        if (icon != null) {
            icon.paintIcon(this, g, x + (w - icon.getIconWidth()) / 2, y + (h - icon.getIconHeight()) / 2);
        }
    }
}
