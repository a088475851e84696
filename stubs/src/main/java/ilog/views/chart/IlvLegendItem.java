/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): one entry of a legend: a symbol and a label.
 */
package ilog.views.chart;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.border.Border;

public abstract class IlvLegendItem extends JComponent {

    protected static final int SYMBOL_SIZE = 12;
    private static final int GAP = 4;

    private String label;
    private Border textBorder;

    protected IlvLegendItem(String label) {
        this.label = label;
        setOpaque(false);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        revalidate();
        repaint();
    }

    public void setTextBorder(Border border) {
        this.textBorder = border;
        revalidate();
        repaint();
    }

    public Border getTextBorder() {
        return textBorder;
    }

    public IlvLegend getLegend() {
        return (getParent() instanceof IlvLegend) ? (IlvLegend) getParent() : null;
    }

    /** Draws the symbol of the item in the given square. */
    protected abstract void drawSymbol(Graphics2D g, int x, int y, int w, int h);

    /** The symbol size set on the legend, else the default square. */
    private Dimension symbolSize() {
        IlvLegend legend = getLegend();
        return (legend != null && legend.getSymbolSize() != null) ? legend.getSymbolSize()
                : new Dimension(SYMBOL_SIZE, SYMBOL_SIZE);
    }

    private Insets textInsets() {
        return textBorder != null ? textBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
    }

    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        FontMetrics fm = getFontMetrics(getFont() != null ? getFont() : new java.awt.Font("Dialog", 0, 11));
        Insets in = textInsets();
        String text = getLabel() == null ? "" : getLabel();
        Dimension sym = symbolSize();
        return new Dimension(sym.width + GAP + fm.stringWidth(text) + in.left + in.right,
                Math.max(sym.height, fm.getHeight()) + in.top + in.bottom);
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        IlvLegend legend = getLegend();
        if (legend != null && legend.isAntiAliasing()) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        int h = getHeight();
        Dimension sym = symbolSize();
        drawSymbol(g2, 0, (h - sym.height) / 2, sym.width, sym.height);
        Insets in = textInsets();
        int textX = sym.width + GAP;
        int textW = getWidth() - textX;
        if (textBorder != null) {
            textBorder.paintBorder(this, g2, textX, 0, textW, h);
        }
        String text = getLabel();
        if (text != null) {
            g2.setFont(getFont());
            g2.setColor(getForeground());
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(text, textX + in.left, in.top + (h - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent());
        }
        g2.dispose();
    }
}
