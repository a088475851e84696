/*
 * Models a diagram line by two endpoints kept in step with a JLoox LxAbstractLine. Position and
 * size are turned off (setters do nothing, getters return null), so all geometry lives in point1
 * and point2. setPoint1 and setPoint2 push changes from the shape to the UI. updateLinePoints
 * pulls them back from the UI when a UI object is set, when the line moves and when the mouse is
 * released. The inherited shapeMoving flag blocks the echo when one side updates the other. The
 * arrow style is read from the UI when it morphs and reapplied in updateElementState.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractLine;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxComponentEvent;
import com.loox.jloox.LxElement;
import com.loox.jloox.LxLine;
import com.loox.jloox.LxMouseEvent;
import com.melsaro.diagnostics.client.gui.diagram.api.ILineShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;
import com.melsaro.diagnostics.client.gui.diagram.api.ISize;
import com.melsaro.diagnostics.client.gui.diagram.util.Position;

import java.awt.Point;
import java.awt.geom.Point2D;

public class LineShape extends Shape implements ILineShape {
    static final long serialVersionUID = 1442313271795012646L;

    private IPosition point1;
    private IPosition point2;
    /**
     * Arrow style code copied from the UI line in lx_componentMorphed and set again on the element
     * in updateElementState.
     */
    private int lineArrow;

    public LineShape() {
        point1 = new Position(0,0);
        point2 = new Position(0,0);
    }

    /**
     * Wraps each endpoint in a new Position, so the copy and the source never share endpoint
     * objects.
     */
    public LineShape(LineShape toCopy) {
        super(toCopy);

        point1 = new Position(toCopy.getPoint1());
        point2 = new Position(toCopy.getPoint2());
    }

    public Object clone() {
        return new LineShape(this);
    }

    /**
     * Reads endpoints from the line only once it is in a graph.
     */
    public void setUiObject(Object ui) {
        super.setUiObject(ui);
        if(!(ui instanceof LxAbstractLine))
            return;

        LxAbstractLine line = (LxAbstractLine)ui;
        if(line.getGraph() != null)
            updateLinePoints(line);
    }

    /**
     * Position and size are not used for lines; callers of the getters get null.
     */
    public void setPosition(double x, double y) {
        // NOOP
    }

    public IPosition getPosition() {
        return null;
    }

    public void setSize(double w, double h) {
        // NOOP
    }

    public ISize getSize() {
        return null;
    }

    public IPosition getPoint1() {
        return point1;
    }

    public void setPoint1(IPosition aPoint) {
        setPoint1(aPoint.getX(), aPoint.getY());
    }

    /**
     * Returns at once while shapeMoving is set, so the UI callback caused by lx.setPoint1 cannot
     * call back in; the UI is written only when the coordinates differ.
     */
    public void setPoint1(double x, double y) {
        if(shapeMoving)
            return;

        point1.setX(x);
        point1.setY(y);

        shapeMoving = true;
        try {
            Object ui = getUiObject();
            if(ui != null && ui instanceof LxAbstractLine) {
                LxAbstractLine lx = (LxAbstractLine)ui;
                Point2D point = lx.getPoint1();
                if(x != point.getX() || y != point.getY())
                    lx.setPoint1(x, y);
            }
            _objectChanged();
        } finally {
            shapeMoving = false;
        }
    }

    public IPosition getPoint2() {
        return point2;
    }

    /**
     * Stores the given object itself and does not update the UI, unlike setPoint1(IPosition);
     * later calls to setPoint2(x, y) change that same object.
     */
    public void setPoint2(IPosition aPoint) {
        point2 = aPoint;
        _objectChanged();
    }

    public void setPoint2(double x, double y) {
        if(shapeMoving)
            return;

        point2.setX(x);
        point2.setY(y);

        shapeMoving = true;
        try {
            Object ui = getUiObject();
            if(ui != null && ui instanceof LxAbstractLine){
                LxAbstractLine lx = (LxAbstractLine)ui;
                Point2D point = lx.getPoint2();
                if(x != point.getX() || y != point.getY())
                    lx.setPoint2(x, y);
            }
            _objectChanged();
        } finally {
            shapeMoving = false;
        }
    }

    /**
     * Copies both UI endpoints into the model; each setter skips the UI write when the values
     * already match.
     */
    public void updateLinePoints(LxAbstractLine line){
        Point2D point = line.getPoint1();
        setPoint1(point.getX(), point.getY());

        point = line.getPoint2();
        setPoint2(point.getX(), point.getY());
    }

    public void lx_componentMorphed(LxComponentEvent lce) {
        super.lx_componentMorphed(lce);
        LxAbstractLine line = (LxAbstractLine)(Object) lce.getComponent();
        if(line == null)
            return;

        // Records the arrow style after a morph, so updateElementState can apply it again later.
        lineArrow = line.getLineArrow();

        _objectChanged();
    }

    public void lx_mouseReleased(LxMouseEvent lme) {
        super.lx_mouseReleased(lme);
        // Reads endpoints again after a drag; assumes the UI object is an LxAbstractLine.
        updateLinePoints((LxAbstractLine)getUiObject());
    }

    public void lx_componentMoved(LxComponentEvent lce) {
        super.lx_componentMoved(lce);
        LxAbstractLine line = (LxAbstractLine)(Object)lce.getComponent();
        updateLinePoints(line);
    }

    public LxComponent createUiObject(LxAbstractGraph graph) {
        IPosition point1 = getPoint1();
        IPosition point2 = getPoint2();

        if(point1 != null && point2 != null){
            // Point truncates coordinates to int, so 10.7 becomes 10 in the new line.
            Point2D p1 = new Point((int)point1.getX(), (int)point1.getY());
            Point2D p2 = new Point((int)point2.getX(), (int)point2.getY());
            LxLine lineUi = new LxLine(p1, p2);
            setUiObject(lineUi);

            return lineUi;
        }

        // Creates no UI when either endpoint is null.
        return null;
    }

    protected void updateChildShape(LxAbstractGraph graph, Shape child) {
        LxComponent ui = (LxComponent)child.getUiObject();
        // Makes sure the child has a UI component before the base update works on it.
        if(ui == null)
            child.createUiObject(graph);

        super.updateChildShape(graph, child);
    }

    protected void updateElementState(LxElement element) {
        super.updateElementState(element);

        // Applies the stored arrow style only to line elements.
        if((Object)element instanceof LxAbstractLine){
            LxAbstractLine line = (LxAbstractLine)(Object)element;
            line.setLineArrow(lineArrow);
        }
    }
}
