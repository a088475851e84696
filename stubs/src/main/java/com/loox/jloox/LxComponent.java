/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * the base of everything placed in a diagram graph: bounds, name, user data, handles, selection,
 * visibility, listeners and the look shared by the drawn elements.
 */
package com.loox.jloox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class LxComponent implements Cloneable {

    private double x;
    private double y;
    private double width;
    private double height;
    private String name;
    private Object userData;
    private boolean selected;
    private boolean visible = true;
    private boolean selectable = true;
    private boolean userResizable = true;
    private boolean userMovable = true;
    private boolean opaque = true;
    LxAbstractGraph graph;
    private List<LxHandle> handles = new ArrayList<LxHandle>();

    private Color lineColor = Color.black;
    private Paint paint = Color.white;
    private float transparency;
    private float lineThickness = 1f;
    private float[] lineDashes;

    private List<LxComponentListener> componentListeners = new ArrayList<LxComponentListener>();
    private List<LxMouseListener> mouseListeners = new ArrayList<LxMouseListener>();
    private List<LxMouseMotionListener> mouseMotionListeners = new ArrayList<LxMouseMotionListener>();
    private List<ItemListener> itemListeners = new ArrayList<ItemListener>();
    private List<ChangeListener> visualListeners = new ArrayList<ChangeListener>();

    protected LxComponent() {
        handles.add(new LxHandle(this, 0.5, 0.5));
    }

    public LxAbstractGraph getGraph() {
        return graph;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    // ------------------------------------------------------------------ geometry

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setX(double x) {
        setLocation(x, this.y);
    }

    public void setY(double y) {
        setLocation(this.x, y);
    }

    public void setLocation(double x, double y) {
        if (x == this.x && y == this.y) {
            return;
        }
        this.x = x;
        this.y = y;
        fireComponentEvent(0);
        repaint();
    }

    public void setSize(double width, double height) {
        if (width == this.width && height == this.height) {
            return;
        }
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        fireComponentEvent(1);
        repaint();
    }

    public void setBounds(double x, double y, double width, double height) {
        setLocation(x, y);
        setSize(width, height);
    }

    public Rectangle2D getBounds2D() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    public Point2D getCenter() {
        return new Point2D.Double(getCenterX(), getCenterY());
    }

    /** Puts the centre in <code>dst</code> (a new point when null) and answers it. */
    public Point2D getCenter(Point2D dst) {
        Point2D result = dst != null ? dst : new Point2D.Double();
        result.setLocation(getCenterX(), getCenterY());
        return result;
    }

    public double getCenterX() {
        return x + width / 2;
    }

    public double getCenterY() {
        return y + height / 2;
    }

    public boolean contains(Point2D p) {
        return getBounds2D().contains(p);
    }

    // ------------------------------------------------------------------ handles

    public LxHandle getHandle(int index) {
        return (index >= 0 && index < handles.size()) ? handles.get(index) : null;
    }

    public int getHandleCount() {
        return handles.size();
    }

    public int getHandleIndex(LxHandle handle) {
        return handles.indexOf(handle);
    }

    public LxHandle[] getHandles() {
        return handles.toArray(new LxHandle[handles.size()]);
    }

    public void addHandle(double relX, double relY) {
        handles.add(new LxHandle(this, relX, relY));
    }

    public void removeHandle(LxHandle handle) {
        handles.remove(handle);
    }

    // ------------------------------------------------------------------ state

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (selected && !selectable) {
            return;
        }
        if (this.selected != selected) {
            this.selected = selected;
            ItemEvent e = new ItemEvent(new java.awt.List(), ItemEvent.ITEM_STATE_CHANGED, this,
                    selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
            for (ItemListener l : new ArrayList<ItemListener>(itemListeners)) {
                l.itemStateChanged(e);
            }
            if (graph != null) {
                graph.selectionChanged(this);
            }
            repaint();
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!selectable) {
            setSelected(false);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            fireComponentEvent(visible ? 3 : 4);
            repaint();
        }
    }

    public boolean isUserResizable() {
        return userResizable;
    }

    public void setUserResizable(boolean resizable) {
        this.userResizable = resizable;
    }

    public boolean isUserMovable() {
        return userMovable;
    }

    public void setUserMovable(boolean movable) {
        this.userMovable = movable;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
        repaint();
    }

    // ------------------------------------------------------------------ look (LxElement)

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color color) {
        this.lineColor = color;
        visualChanged();
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
        visualChanged();
    }

    /** 0 is opaque, 1 fully transparent. */
    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = Math.max(0f, Math.min(1f, transparency));
        visualChanged();
    }

    public float getLineThickness() {
        return lineThickness;
    }

    public void setLineThickness(float thickness) {
        this.lineThickness = thickness;
        visualChanged();
    }

    public float[] getLineDashes() {
        return lineDashes;
    }

    public void setLineDashes(float[] dashes) {
        this.lineDashes = dashes;
        visualChanged();
    }

    public void addVisualListener(ChangeListener listener) {
        if (listener != null && !visualListeners.contains(listener)) {
            visualListeners.add(listener);
        }
    }

    public void removeVisualListener(ChangeListener listener) {
        visualListeners.remove(listener);
    }

    protected void visualChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : new ArrayList<ChangeListener>(visualListeners)) {
            l.stateChanged(e);
        }
        repaint();
    }

    protected Stroke createStroke() {
        return (lineDashes != null && lineDashes.length > 0)
                ? new BasicStroke(lineThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, lineDashes, 0f)
                : new BasicStroke(lineThickness);
    }

    protected Composite createComposite(Graphics2D g) {
        return transparency > 0 ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - transparency)
                : g.getComposite();
    }

    // ------------------------------------------------------------------ listeners

    public void addComponentListener(LxComponentListener l) {
        if (l != null && !componentListeners.contains(l)) {
            componentListeners.add(l);
        }
    }

    public void removeComponentListener(LxComponentListener l) {
        componentListeners.remove(l);
    }

    public void addMouseListener(LxMouseListener l) {
        if (l != null && !mouseListeners.contains(l)) {
            mouseListeners.add(l);
        }
    }

    public void removeMouseListener(LxMouseListener l) {
        mouseListeners.remove(l);
    }

    public void addMouseMotionListener(LxMouseMotionListener l) {
        if (l != null && !mouseMotionListeners.contains(l)) {
            mouseMotionListeners.add(l);
        }
    }

    public void removeMouseMotionListener(LxMouseMotionListener l) {
        mouseMotionListeners.remove(l);
    }

    public void addItemListener(ItemListener l) {
        if (l != null && !itemListeners.contains(l)) {
            itemListeners.add(l);
        }
    }

    public void removeItemListener(ItemListener l) {
        itemListeners.remove(l);
    }

    /** kind: 0 moved, 1 resized, 2 morphed, 3 shown, 4 hidden. */
    protected void fireComponentEvent(int kind) {
        LxComponentEvent e = new LxComponentEvent(this);
        for (LxComponentListener l : new ArrayList<LxComponentListener>(componentListeners)) {
            switch (kind) {
            case 0:
                l.componentMoved(e);
                break;
            case 1:
                l.componentResized(e);
                break;
            case 2:
                l.componentMorphed(e);
                break;
            case 3:
                l.componentShown(e);
                break;
            default:
                l.componentHidden(e);
                break;
            }
        }
        if (graph != null && kind <= 2) {
            graph.componentShapeChanged(this);
        }
    }

    void dispatchMouse(LxMouseEvent e) {
        for (LxMouseListener l : new ArrayList<LxMouseListener>(mouseListeners)) {
            if (e.isPopupTrigger()) {
                l.mousePopup(e);
            }
            switch (e.getID()) {
            case java.awt.event.MouseEvent.MOUSE_PRESSED:
                l.mousePressed(e);
                break;
            case java.awt.event.MouseEvent.MOUSE_RELEASED:
                l.mouseReleased(e);
                break;
            case java.awt.event.MouseEvent.MOUSE_CLICKED:
                l.mouseClicked(e);
                break;
            default:
                break;
            }
        }
    }

    void dispatchDrag(LxMouseEvent e) {
        for (LxMouseMotionListener l : new ArrayList<LxMouseMotionListener>(mouseMotionListeners)) {
            l.mouseDragged(e);
        }
    }

    protected void repaint() {
        if (graph != null) {
            graph.repaintViews();
        }
    }

    // ------------------------------------------------------------------ copy and paint

    /** A copy outside any graph, with its own handles, unselected and without listeners. */
    public Object clone() {
        try {
            LxComponent copy = (LxComponent) super.clone();
            copy.graph = null;
            copy.selected = false;
            copy.handles = new ArrayList<LxHandle>();
            for (LxHandle h : handles) {
                LxHandle nh = new LxHandle(copy, h.getRelX(), h.getRelY());
                nh.setLinkable(h.isLinkable());
                copy.handles.add(nh);
            }
            copy.lineDashes = lineDashes != null ? lineDashes.clone() : null;
            copy.componentListeners = new ArrayList<LxComponentListener>();
            copy.mouseListeners = new ArrayList<LxMouseListener>();
            copy.mouseMotionListeners = new ArrayList<LxMouseMotionListener>();
            copy.itemListeners = new ArrayList<ItemListener>();
            copy.visualListeners = new ArrayList<ChangeListener>();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the component in graph coordinates. */
    public abstract void paint(Graphics2D g);
}
