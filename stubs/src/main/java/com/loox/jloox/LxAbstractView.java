/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a Swing view of a graph: draws it at a zoom factor, selects and moves components with the
 * mouse and hands mouse input to the components' listeners.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public class LxAbstractView extends JComponent {

    /** Edit modes: select and move (0), view only (1), link (2). */
    public static final int EDIT_MODE_SELECT = 0;
    public static final int EDIT_MODE_VIEW = 1;
    public static final int EDIT_MODE_LINK = 2;

    private static final int HANDLE_SIZE = 5;

    private LxAbstractGraph graph;
    private double zoomFactor = 1.0;
    private int editMode = EDIT_MODE_SELECT;
    private int dragMode;
    private Paint backgroundPaint = Color.white;
    private boolean antialiasing;
    private int marginX;
    private int marginY;
    private final Map<String, Action> actions = new HashMap<String, Action>();

    public LxAbstractView() {
        setOpaque(true);
        setFocusable(true);
        actions.put("zoomIn", new AbstractAction("Zoom in") {
            public void actionPerformed(ActionEvent e) {
                setZoomFactor(getZoomFactor() * 1.25);
            }
        });
        actions.put("zoomOut", new AbstractAction("Zoom out") {
            public void actionPerformed(ActionEvent e) {
                setZoomFactor(getZoomFactor() / 1.25);
            }
        });
        MouseHandler handler = new MouseHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }

    public LxAbstractGraph getGraph() {
        return graph;
    }

    public void setGraph(LxAbstractGraph newGraph) {
        LxAbstractGraph old = this.graph;
        if (old == newGraph) {
            return;
        }
        this.graph = newGraph;
        if (old != null) {
            old.removeView(this);
        }
        if (newGraph != null) {
            newGraph.viewAttached(this);
        }
        revalidate();
        repaint();
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(double zoom) {
        if (zoom > 0 && zoom != zoomFactor) {
            zoomFactor = zoom;
            revalidate();
            repaint();
        }
    }

    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int mode) {
        this.editMode = mode;
    }

    public boolean isLinkMode() {
        return editMode == EDIT_MODE_LINK;
    }

    public int getDragMode() {
        return dragMode;
    }

    public void setDragMode(int mode) {
        this.dragMode = mode;
    }

    public void setBackgroundPaint(Paint paint) {
        this.backgroundPaint = paint;
        repaint();
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public void setAntialiasingActivated(boolean on) {
        this.antialiasing = on;
        repaint();
    }

    public boolean isAntialiasingActivated() {
        return antialiasing;
    }

    /** Sizes the view to show the whole graph at the current zoom, with the given margins. */
    public void fitToGraph(int hMargin, int vMargin) {
        this.marginX = hMargin;
        this.marginY = vMargin;
        revalidate();
        repaint();
    }

    public Dimension getPreferredSize() {
        if (isPreferredSizeSet() || graph == null) {
            return super.getPreferredSize();
        }
        Rectangle2D r = graph.getBounds2D();
        return new Dimension((int) Math.ceil(r.getMaxX() * zoomFactor) + 2 * marginX,
                (int) Math.ceil(r.getMaxY() * zoomFactor) + 2 * marginY);
    }

    public Action getAction(String name) {
        return actions.get(name);
    }

    public LxComponent getLxComponentAt(Point p) {
        return getLxComponentAt(p.x, p.y);
    }

    /** The topmost component at the view point (x, y). */
    public LxComponent getLxComponentAt(int x, int y) {
        return graph == null ? null : graph.getComponentAt(new Point2D.Double(x / zoomFactor, y / zoomFactor));
    }

    /** Repaints the whole view at once, without waiting for the event queue. */
    public void paintImmediately() {
        paintImmediately(0, 0, getWidth(), getHeight());
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        if (backgroundPaint != null) {
            g2.setPaint(backgroundPaint);
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        if (antialiasing) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        g2.scale(zoomFactor, zoomFactor);
        if (graph != null) {
            graph.paint(g2);
        }
        g2.dispose();
        Graphics2D sel = (Graphics2D) g.create();
        paintSelection(sel);
        sel.dispose();
    }

    /** Marks every selected component. */
    public void paintSelection(Graphics2D g2) {
        if (graph == null) {
            return;
        }
        for (LxComponent c : graph.getComponents()) {
            if (c.isSelected() && c.isVisible()) {
                paintSelection(c, g2);
            }
        }
    }

    /** Marks one selected component with handles at its corners. */
    public void paintSelection(LxComponent c, Graphics2D g2) {
        Dimension2D size = new Dimension();
        size.setSize(c.getWidth() * zoomFactor, c.getHeight() * zoomFactor);
        paintSelection(c, g2, new Point2D.Double(c.getCenterX() * zoomFactor, c.getCenterY() * zoomFactor), size);
    }

    /** Marks a component with handles at the corners of the view rectangle of that centre and size. */
    public void paintSelection(LxComponent c, Graphics2D g2, Point2D center, Dimension2D size) {
        double x0 = center.getX() - size.getWidth() / 2;
        double y0 = center.getY() - size.getHeight() / 2;
        double[][] corners = {
            {x0, y0}, {x0 + size.getWidth(), y0}, {x0, y0 + size.getHeight()},
            {x0 + size.getWidth(), y0 + size.getHeight()}
        };
        for (double[] corner : corners) {
            int hx = (int) Math.round(corner[0]) - HANDLE_SIZE / 2;
            int hy = (int) Math.round(corner[1]) - HANDLE_SIZE / 2;
            g2.setColor(Color.white);
            g2.fillRect(hx, hy, HANDLE_SIZE, HANDLE_SIZE);
            g2.setColor(Color.black);
            g2.drawRect(hx, hy, HANDLE_SIZE, HANDLE_SIZE);
        }
    }

    private class MouseHandler extends MouseAdapter {
        private LxComponent pressed;
        private Point2D last;

        public void mousePressed(MouseEvent e) {
            pressed = getLxComponentAt(e.getX(), e.getY());
            last = new Point2D.Double(e.getX() / zoomFactor, e.getY() / zoomFactor);
            if (graph != null && editMode != EDIT_MODE_VIEW) {
                if (!e.isShiftDown() && (pressed == null || !pressed.isSelected())) {
                    graph.unselectAll();
                }
                if (pressed != null) {
                    pressed.setSelected(true);
                }
            }
            if (pressed != null) {
                pressed.dispatchMouse(new LxMouseEvent(e, pressed));
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (pressed != null) {
                pressed.dispatchMouse(new LxMouseEvent(e, pressed));
            }
            pressed = null;
        }

        public void mouseClicked(MouseEvent e) {
            LxComponent c = getLxComponentAt(e.getX(), e.getY());
            if (c != null) {
                c.dispatchMouse(new LxMouseEvent(e, c));
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (pressed == null) {
                return;
            }
            Point2D now = new Point2D.Double(e.getX() / zoomFactor, e.getY() / zoomFactor);
            if (editMode == EDIT_MODE_SELECT && pressed.isUserMovable() && !(pressed instanceof LxAbstractLink)) {
                pressed.setLocation(pressed.getX() + now.getX() - last.getX(), pressed.getY() + now.getY() - last.getY());
            }
            last = now;
            pressed.dispatchDrag(new LxMouseEvent(e, pressed));
        }
    }
}
