/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * the model of a diagram: components in stacking order, the views that show them, the selection.
 * Palettes are read from a plain-text description (see {@link #read(URL)}).
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class LxAbstractGraph extends LxComponent implements LxContainer {

    private final List<LxComponent> components = new ArrayList<LxComponent>();
    private final List<LxAbstractView> views = new ArrayList<LxAbstractView>();
    private final List<LxContainerListener> containerListeners = new ArrayList<LxContainerListener>();
    private final List<ItemListener> selectionListeners = new ArrayList<ItemListener>();
    private boolean blinking;
    private boolean animated;

    // ------------------------------------------------------------------ content

    public void add(LxComponent c) {
        if (c == null || components.contains(c)) {
            return;
        }
        if (c.graph != null && c.graph != this) {
            c.graph.remove(c);
        }
        components.add(c);
        c.graph = this;
        if (c instanceof LxAbstractLink) {
            ((LxAbstractLink) c).pathUpdated();
        }
        fireContainer(0, c);
        repaintViews();
    }

    /** Removes the component, and the links attached to it. */
    public void remove(LxComponent c) {
        if (!components.remove(c)) {
            return;
        }
        c.setSelected(false);
        c.graph = null;
        fireContainer(1, c);
        for (LxLink link : getLinks(c)) {
            remove(link);
        }
        repaintViews();
    }

    public LxComponent[] getComponents() {
        return components.toArray(new LxComponent[components.size()]);
    }

    public int getComponentCount() {
        return components.size();
    }

    public LxComponent getComponent(int index) {
        return components.get(index);
    }

    /** The first component of that name, or null. */
    public LxComponent getComponent(String name) {
        for (LxComponent c : components) {
            if (name != null && name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    public int getComponentIndex(LxComponent c) {
        return components.indexOf(c);
    }

    /** The topmost visible component containing the point (links within a few units count too). */
    public LxComponent getComponentAt(Point2D p) {
        for (int i = components.size() - 1; i >= 0; i--) {
            LxComponent c = components.get(i);
            if (!c.isVisible()) {
                continue;
            }
            if (c instanceof LxAbstractLink) {
                if (nearPath(((LxAbstractLink) c).getPath(), p, 3)) {
                    return c;
                }
            } else if (c.contains(p)) {
                return c;
            }
        }
        return null;
    }

    private static boolean nearPath(double[] path, Point2D p, double distance) {
        for (int i = 0; i + 3 < path.length; i += 2) {
            if (java.awt.geom.Line2D.ptSegDist(path[i], path[i + 1], path[i + 2], path[i + 3], p.getX(), p.getY()) <= distance) {
                return true;
            }
        }
        return false;
    }

    /** The links with a handle on <code>c</code>. */
    public LxLink[] getLinks(LxComponent c) {
        List<LxLink> links = new ArrayList<LxLink>();
        for (LxComponent other : components) {
            if (other instanceof LxLink) {
                LxLink link = (LxLink) other;
                if ((link.getHandle1() != null && link.getHandle1().getComponent() == c)
                        || (link.getHandle2() != null && link.getHandle2().getComponent() == c)) {
                    links.add(link);
                }
            }
        }
        return links.toArray(new LxLink[links.size()]);
    }

    // ------------------------------------------------------------------ stacking

    private void restack(LxComponent c, int newIndex) {
        if (components.remove(c)) {
            components.add(Math.max(0, Math.min(newIndex, components.size())), c);
            fireContainer(2, c);
            repaintViews();
        }
    }

    /** To the top of the stack. */
    public void raise(LxComponent c) {
        restack(c, components.size());
    }

    /** To the bottom of the stack. */
    public void lower(LxComponent c) {
        restack(c, 0);
    }

    public void stepUp(LxComponent c) {
        restack(c, components.indexOf(c) + 1);
    }

    public void stepDown(LxComponent c) {
        restack(c, components.indexOf(c) - 1);
    }

    /** Empties the graph. */
    public void cleanUp() {
        for (LxComponent c : getComponents()) {
            remove(c);
        }
    }

    // ------------------------------------------------------------------ selection

    void selectionChanged(LxComponent c) {
        ItemEvent e = new ItemEvent(new java.awt.List(), ItemEvent.ITEM_STATE_CHANGED, c,
                c.isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        for (ItemListener l : new ArrayList<ItemListener>(selectionListeners)) {
            l.itemStateChanged(e);
        }
    }

    public Object[] getSelectedObjects() {
        List<LxComponent> selected = new ArrayList<LxComponent>();
        for (LxComponent c : components) {
            if (c.isSelected()) {
                selected.add(c);
            }
        }
        return selected.toArray();
    }

    public int getSelectedObjectCount() {
        return getSelectedObjects().length;
    }

    public LxComponent getSelectedObject(int index) {
        return (LxComponent) getSelectedObjects()[index];
    }

    public void unselectAll() {
        for (LxComponent c : getComponents()) {
            c.setSelected(false);
        }
    }

    /** Listeners hear of every selection change in the graph. */
    public void addItemListener(ItemListener l) {
        if (l != null && !selectionListeners.contains(l)) {
            selectionListeners.add(l);
        }
    }

    public void removeItemListener(ItemListener l) {
        selectionListeners.remove(l);
    }

    // ------------------------------------------------------------------ views

    /** A new view on this graph. */
    public LxAbstractView addView() {
        LxAbstractView view = new LxAbstractView();
        view.setGraph(this);
        return view;
    }

    void viewAttached(LxAbstractView view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void removeView(LxAbstractView view) {
        if (views.remove(view) && view.getGraph() == this) {
            view.setGraph(null);
        }
    }

    public int getViewCount() {
        return views.size();
    }

    public LxAbstractView getView(int index) {
        return views.get(index);
    }

    void repaintViews() {
        for (LxAbstractView view : views) {
            view.revalidate();
            view.repaint();
        }
    }

    void componentShapeChanged(LxComponent c) {
        for (LxComponent other : components) {
            if (other instanceof LxAbstractLink && other != c) {
                LxAbstractLink link = (LxAbstractLink) other;
                if ((link.getHandle1() != null && link.getHandle1().getComponent() == c)
                        || (link.getHandle2() != null && link.getHandle2().getComponent() == c)) {
                    link.pathUpdated();
                }
            }
        }
    }

    public void setBlinking(boolean blinking) {
        this.blinking = blinking;
    }

    public boolean isBlinking() {
        return blinking;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isAnimated() {
        return animated;
    }

    // ------------------------------------------------------------------ listeners

    public void addContainerListener(LxContainerListener l) {
        if (l != null && !containerListeners.contains(l)) {
            containerListeners.add(l);
        }
    }

    public void removeContainerListener(LxContainerListener l) {
        containerListeners.remove(l);
    }

    private void fireContainer(int kind, LxComponent c) {
        LxContainerEvent e = new LxContainerEvent(this, c);
        for (LxContainerListener l : new ArrayList<LxContainerListener>(containerListeners)) {
            if (kind == 0) {
                l.componentAdded(e);
            } else if (kind == 1) {
                l.componentRemoved(e);
            } else {
                l.componentRestacked(e);
            }
        }
    }

    // ------------------------------------------------------------------ geometry and painting

    /** The union of the bounds of the visible components. */
    public Rectangle2D getBounds2D() {
        Rectangle2D r = null;
        for (LxComponent c : components) {
            if (c.isVisible()) {
                r = (r == null) ? c.getBounds2D() : r.createUnion(c.getBounds2D());
            }
        }
        return r != null ? r : new Rectangle2D.Double();
    }

    public void paint(Graphics2D g) {
        for (LxComponent c : getComponents()) {
            if (c.isVisible()) {
                c.paint(g);
            }
        }
    }

    // ------------------------------------------------------------------ palettes

    /**
     * Adds the components described at <code>url</code>. Each line describes one component:
     * <pre>
     * rectangle NAME X Y WIDTH HEIGHT [LINE_RGB FILL_RGB [rounded]]
     * text NAME X Y TEXT...
     * </pre>
     * Empty lines and lines starting with '#' are skipped. Answers null on success, else the reason the
     * description could not be read.
     */
    public String read(URL url) {
        if (url == null) {
            return "no palette found";
        }
        List<LxComponent> read = new ArrayList<LxComponent>();
        int lineNo = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                if ("rectangle".equals(f[0]) && f.length >= 6) {
                    LxRectangle r = new LxRectangle(new Rectangle(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), Integer.parseInt(f[5])));
                    r.setName(f[1]);
                    if (f.length >= 8) {
                        r.setLineColor(new Color(Integer.parseInt(f[6], 16)));
                        r.setPaint(new Color(Integer.parseInt(f[7], 16)));
                    }
                    r.setRounded(f.length >= 9 && "rounded".equals(f[8]));
                    read.add(r);
                } else if ("text".equals(f[0]) && f.length >= 4) {
                    String text = f.length > 4 ? line.substring(line.indexOf(f[4], line.indexOf(f[3]) + f[3].length())) : "";
                    LxText t = new LxText(text);
                    t.setName(f[1]);
                    t.setLocation(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
                    read.add(t);
                } else {
                    return url + ":" + lineNo + ": unknown component: " + line;
                }
            }
        } catch (IOException e) {
            return url + ": " + e.getMessage();
        } catch (NumberFormatException e) {
            return url + ":" + lineNo + ": bad number: " + e.getMessage();
        }
        for (LxComponent c : read) {
            add(c);
        }
        return null;
    }
}
