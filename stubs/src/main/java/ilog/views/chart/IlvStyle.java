/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): how a shape is stroked and filled. Styles are values: the setters return a changed copy.
 */
package ilog.views.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

public class IlvStyle implements Cloneable {

    private static final Stroke DEFAULT_STROKE = new BasicStroke(1f);

    private Stroke stroke;
    private Paint strokePaint;
    private Paint fillPaint;

    /** Stroked with <code>strokeColor</code> and filled with <code>fillColor</code>. */
    public IlvStyle(Color strokeColor, Color fillColor) {
        this(DEFAULT_STROKE, strokeColor, fillColor);
    }

    /** Stroked with <code>strokeColor</code> and filled with <code>fillPaint</code> (a colour or gradient). */
    public IlvStyle(Color strokeColor, Paint fillPaint) {
        this(DEFAULT_STROKE, strokeColor, fillPaint);
    }

    /** Stroked and filled with one colour. */
    public IlvStyle(Color color) {
        this(DEFAULT_STROKE, color, color);
    }

    /** Stroke only. */
    public IlvStyle(Stroke stroke, Color strokeColor) {
        this(stroke, strokeColor, null);
    }

    /** A solid line of the given width. */
    public IlvStyle(float lineWidth, Color strokeColor) {
        this(new BasicStroke(lineWidth), strokeColor, null);
    }

    public IlvStyle(Stroke stroke, Paint strokePaint, Paint fillPaint) {
        this.stroke = stroke;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    /** The stroke paint when it is a plain colour, else null. */
    public Color getStrokeColor() {
        return (strokePaint instanceof Color) ? (Color) strokePaint : null;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public Color getFillColor() {
        return (fillPaint instanceof Color) ? (Color) fillPaint : null;
    }

    public boolean isStrokeOn() {
        return stroke != null && strokePaint != null;
    }

    public boolean isFillOn() {
        return fillPaint != null;
    }

    public IlvStyle copy() {
        try {
            return (IlvStyle) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public IlvStyle setStroke(Stroke stroke) {
        IlvStyle style = copy();
        style.stroke = stroke;
        return style;
    }

    public IlvStyle setStroke(Stroke stroke, Paint strokePaint) {
        IlvStyle style = copy();
        style.stroke = stroke;
        style.strokePaint = strokePaint;
        return style;
    }

    public IlvStyle setStrokePaint(Paint strokePaint) {
        IlvStyle style = copy();
        style.strokePaint = strokePaint;
        return style;
    }

    public IlvStyle setFillPaint(Paint fillPaint) {
        IlvStyle style = copy();
        style.fillPaint = fillPaint;
        return style;
    }

    public void draw(Graphics g, Shape shape) {
        if (!isStrokeOn()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Stroke oldStroke = g2.getStroke();
        Paint oldPaint = g2.getPaint();
        g2.setStroke(stroke);
        g2.setPaint(strokePaint);
        g2.draw(shape);
        g2.setStroke(oldStroke);
        g2.setPaint(oldPaint);
    }

    public void fill(Graphics g, Shape shape) {
        if (!isFillOn()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Paint oldPaint = g2.getPaint();
        Paint paint = fillPaint;
        if (paint instanceof IlvColor.ScalingGradient) {
            paint = ((IlvColor.ScalingGradient) paint).over(shape.getBounds());
        }
        g2.setPaint(paint);
        g2.fill(shape);
        g2.setPaint(oldPaint);
    }

    /** Fills, then strokes, the shape. */
    public void renderShape(Graphics g, Shape shape) {
        fill(g, shape);
        draw(g, shape);
    }

    public void drawPolyline(Graphics g, int[] x, int[] y, int count) {
        if (!isStrokeOn() || count < 1) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Stroke oldStroke = g2.getStroke();
        Paint oldPaint = g2.getPaint();
        g2.setStroke(stroke);
        g2.setPaint(strokePaint);
        g2.drawPolyline(x, y, count);
        g2.setStroke(oldStroke);
        g2.setPaint(oldPaint);
    }

    public void fillPolygon(Graphics g, int[] x, int[] y, int count) {
        fill(g, new Polygon(x, y, count));
    }

    public void drawOval(Graphics g, int x, int y, int width, int height) {
        draw(g, new Ellipse2D.Double(x, y, width, height));
    }

    public void fillOval(Graphics g, int x, int y, int width, int height) {
        fill(g, new Ellipse2D.Double(x, y, width, height));
    }

    public void drawRect(Graphics g, int x, int y, int width, int height) {
        draw(g, new Rectangle2D.Double(x, y, width, height));
    }

    public void fillRect(Graphics g, int x, int y, int width, int height) {
        fill(g, new Rectangle2D.Double(x, y, width, height));
    }

    /** Widens <code>bounds</code> by half the stroke width on every side. */
    public void expand(Rectangle2D bounds) {
        if (!isStrokeOn()) {
            return;
        }
        double half = (stroke instanceof BasicStroke) ? ((BasicStroke) stroke).getLineWidth() / 2.0 : 1.0;
        bounds.setRect(bounds.getX() - half, bounds.getY() - half, bounds.getWidth() + 2 * half,
                bounds.getHeight() + 2 * half);
    }

    /** A change applied to a style, giving a new style. */
    public abstract static class Change {

        public abstract IlvStyle change(IlvStyle style);
    }

    /**
     * Makes the colours of a style brighter (positive steps) or darker (negative steps); each step is one
     * {@link Color#brighter()} or {@link Color#darker()}.
     */
    public static class IntensityChange extends Change {
        private final int steps;

        public IntensityChange(int steps) {
            this.steps = steps;
        }

        public IlvStyle change(IlvStyle style) {
            if (style == null) {
                return null;
            }
            IlvStyle changed = style.copy();
            changed.strokePaint = shift(style.strokePaint);
            changed.fillPaint = shift(style.fillPaint);
            return changed;
        }

        private Paint shift(Paint paint) {
            if (!(paint instanceof Color)) {
                return paint;
            }
            Color color = (Color) paint;
            for (int i = 0; i < Math.abs(steps); i++) {
                color = steps > 0 ? color.brighter() : color.darker();
            }
            return color;
        }
    }
}
