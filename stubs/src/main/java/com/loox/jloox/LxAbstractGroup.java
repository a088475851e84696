/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a component made of other components, moved and drawn together.
 */
package com.loox.jloox;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public abstract class LxAbstractGroup extends LxComponent implements LxContainer {

    private List<LxComponent> members = new ArrayList<LxComponent>();
    private List<LxAppearanceListener> appearanceListeners = new ArrayList<LxAppearanceListener>();

    public void addMember(LxComponent c) {
        members.add(c);
        fitMembers();
    }

    public LxComponent[] getComponents() {
        return members.toArray(new LxComponent[members.size()]);
    }

    private void fitMembers() {
        if (members.isEmpty()) {
            return;
        }
        java.awt.geom.Rectangle2D r = null;
        for (LxComponent c : members) {
            r = (r == null) ? c.getBounds2D() : r.createUnion(c.getBounds2D());
        }
        super.setLocation(r.getX(), r.getY());
        super.setSize(r.getWidth(), r.getHeight());
    }

    /** Moving a group moves its members. */
    public void setLocation(double x, double y) {
        double dx = x - getX();
        double dy = y - getY();
        for (LxComponent c : members) {
            c.setLocation(c.getX() + dx, c.getY() + dy);
        }
        super.setLocation(x, y);
        fireAppearance(true);
    }

    /** Resizing a group scales its members. */
    public void setSize(double w, double h) {
        double sx = getWidth() == 0 ? 1 : w / getWidth();
        double sy = getHeight() == 0 ? 1 : h / getHeight();
        for (LxComponent c : members) {
            c.setLocation(getX() + (c.getX() - getX()) * sx, getY() + (c.getY() - getY()) * sy);
            c.setSize(c.getWidth() * sx, c.getHeight() * sy);
        }
        super.setSize(w, h);
        fireAppearance(true);
    }

    protected void visualChanged() {
        super.visualChanged();
        fireAppearance(false);
    }

    public void addAppearanceListener(LxAppearanceListener l) {
        if (l != null && !appearanceListeners.contains(l)) {
            appearanceListeners.add(l);
        }
    }

    public void removeAppearanceListener(LxAppearanceListener l) {
        appearanceListeners.remove(l);
    }

    private void fireAppearance(boolean shape) {
        if (appearanceListeners == null) {
            return;
        }
        for (LxComponent c : getComponents()) {
            LxAppearanceEvent e = new LxAppearanceEvent(this, c);
            for (LxAppearanceListener l : new ArrayList<LxAppearanceListener>(appearanceListeners)) {
                if (shape) {
                    l.componentShapeChanged(e);
                } else {
                    l.componentVisualChanged(e);
                }
            }
        }
    }

    public Object clone() {
        LxAbstractGroup copy = (LxAbstractGroup) super.clone();
        copy.members = new ArrayList<LxComponent>();
        for (LxComponent c : members) {
            copy.members.add((LxComponent) c.clone());
        }
        copy.appearanceListeners = new ArrayList<LxAppearanceListener>();
        return copy;
    }

    public void paint(Graphics2D g) {
        for (LxComponent c : members) {
            if (c.isVisible()) {
                c.paint(g);
            }
        }
    }
}
