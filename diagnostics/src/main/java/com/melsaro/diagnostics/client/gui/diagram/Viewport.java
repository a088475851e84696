/*
 * Stores the persistent settings of one view onto a Diagram: zoom level, zoom increment and size.
 * Each change marks the diagram modified. setView attaches the viewport to an IPLxView, syncs the
 * zoom and installs mouse and key listeners, removing them from any previous view. The mouse
 * handlers let the user bend links: a press on a link picks the nearest segment, the first drag
 * inserts a path point there, later drags move it, and the release clears the state and notifies
 * the link's shape. Logical positions and sizes are scaled by the zoom for scrolling, and close
 * detaches the view and notifies the diagram.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ILinkShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxView;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxViewComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISize;
import com.melsaro.diagnostics.client.gui.diagram.api.IViewport;
import com.melsaro.diagnostics.client.gui.diagram.util.Size;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class Viewport extends Glyph implements IViewport, IPLxViewComponent {
  static final long serialVersionUID = -5004188074697474143L;
  /**
   * -1 means unset; setView then adopts the view's zoom factor instead of pushing this value to
   * the view.
   */
  private double           zoomLevel = -1.0;
  /**
   * Fraction applied by zoomIn and zoomOut; 0.25 scales the level by 1.25 or 0.75 per step.
   */
  private double           zoomIncrement;
  private Size             viewSize;
  private Diagram          diagram;

  // drag stuff
  private transient boolean segmentInserted = false;
  /**
   * Index at which the dragged link gets its new path point; -1 means no insertion. This and the
   * following transient fields hold state for one mouse gesture and are reset in
   * view_mouseReleased.
   */
  private transient int segmentToSplit = -1;
  /**
   * Link being bent; when it is null, drags do nothing.
   */
  private transient LxAbstractLink   linkDragged   = null;
  /**
   * Link under the last press; it is kept even when findWhatToDo cancels bending, so the release
   * still notifies its shape.
   */
  private transient LxAbstractLink   linkSelected  = null;
  private transient MouseListener    mouseListener;
  private transient MouseMotionListener mouseMotionListener;
  private transient AltKeyListener   altKeyListener;
  private transient boolean altPressed = false;

  public Viewport()
  {
  }

  public Viewport(Diagram aDiagram) {
    super(null, true);
    diagram = aDiagram;
  }

  /**
   * Every persistent change also marks the owning diagram modified, so edits to the viewport count
   * as unsaved diagram changes.
   */
  protected void _objectChanged() {
    super._objectChanged();
    if (diagram != null) {
      diagram.setModified(true);
    }
  }

  /**
   * Objects that are not views are ignored; null still reaches setView, which detaches the current
   * view.
   */
  public void setUiObject(Object ob)
  {
    if(ob == null)
    {
      ;
    }
    else if(!(ob instanceof IPLxView))
      return;

    setView((IPLxView)ob);
  }

  /**
   * A different previous view loses this viewport's listeners and user data before the base class
   * stores the new one. A positive stored zoom is pushed to the new view; otherwise the view's own
   * zoom is adopted.
   */
  public void setView(IPLxView view) {
    IPLxView oldView = (IPLxView) getUiObject();
    if(oldView != null && view != oldView)
    {
      oldView.removeMouseListener(mouseListener);
      oldView.removeMouseMotionListener(mouseMotionListener);
      oldView.removeKeyListener(altKeyListener);
      oldView.setUserData(null);
    }

    super.setUiObject(view);

    if(view != null)
    {
      if (this.getZoomLevel() > 0.0) {
        view.setZoomFactor(this.getZoomLevel());
      }
      else {
        this.setZoomLevel(view.getZoomFactor());
      }

      // add view listeners
      mouseListener = new MouseAdapter(){
        public void mousePressed(MouseEvent lme)
        {
          view_mousePressed(lme);
        }

        public void mouseReleased(MouseEvent lme)
        {
          view_mouseReleased(lme);
        }
      };
      view.addMouseListener(mouseListener);

      // MouseMotion Listener
      mouseMotionListener = new MouseMotionAdapter(){
        public void mouseDragged(MouseEvent lme)
        {
          view_mouseDragged(lme);
        }
      };
      view.addMouseMotionListener(mouseMotionListener);

      // key listener
      altKeyListener = new AltKeyListener();
      view.addKeyListener(altKeyListener);
    }
  }

  public void setName(String v) {
    super.setName(v);
  }

  public ISize getSize() {
    return viewSize;
  }

  public void setSize(ISize aSize)
  {
    // The cast requires a Size; any other ISize throws ClassCastException.
    viewSize = (Size)aSize;
    _objectChanged();
  }

  public IDiagram getDiagram() {
    return diagram;
  }

  public IPLxView getView() {
    return (IPLxView) getUiObject();
  }

  public double getZoomLevel() {
    return zoomLevel;
  }

  /**
   * NaN is rejected. The view is only updated when its factor differs, and the diagram is only
   * marked modified on a real change.
   */
  public void setZoomLevel(double aZoomLevel) {
    if (Double.isNaN(aZoomLevel)) {
      return;
    }

    double oldLevel = zoomLevel;
    zoomLevel = aZoomLevel;

    IPLxView view = getView();
    if(view != null && view.getZoomFactor() != zoomLevel)
      view.setZoomFactor(zoomLevel);

    if (oldLevel != zoomLevel) {
      _objectChanged();
    }
  }

  public double getZoomIncrement() {
    return zoomIncrement;
  }

  public void setZoomIncrement(double anIncrement) {
    zoomIncrement = anIncrement;
    _objectChanged();
  }


  public void zoomIn() {
    // At level 2.0 and increment 0.25, zoomIn gives 2.5 and a following zoomOut gives 1.875, so
    // the two steps are not exact inverses.
    this.setZoomLevel(this.zoomLevel + (this.zoomLevel * zoomIncrement));
  }

  public void zoomOut() {
    this.setZoomLevel(this.zoomLevel - (this.zoomLevel * zoomIncrement));
  }

 public void updateName()
 {
   this.setName(getViewName());
 }
 public String getViewName()
 {
  // An unnamed viewport at index 1 of diagram "Main" gives "Main : View 2".
  return this.getDiagram().getName() + " : "
         + ((this.getName() != null) ? this.getName()
             : "View " + (this.getDiagram().getViewportIndex(this)
                         + 1));
 }


  public boolean isAltPressed()
  {
    return altPressed;
  }

  private static boolean visibleRecursionCheck = false;

  private void findWhatToDo(LxAbstractLink link, MouseEvent e)
  {

    // Mouse coordinates are divided by the zoom to get logical coordinates on the link. The loop
    // stops before the last path point, so that point is never measured as a drag target.
    // segmentToSplit becomes i+1, so the new point goes between points i and i+1.
    LxAbstractView view = (LxAbstractView)e.getComponent();
    double zoom = view.getZoomFactor();

    int index = 1;
    double xMouse, yMouse;
    xMouse =(double) e.getX() / zoom;
    yMouse =(double) e.getY() / zoom;

    double maxLine = Double.MAX_VALUE;
    double maxPoint = Double.MAX_VALUE;
    Point2D.Double point = new Point2D.Double(xMouse, yMouse);

    segmentToSplit = -1;
    linkDragged = link;

    // Calculates the distance to each path point and each path segment of
    // the link.
    for (int i=0; i < link.getPathPointCount()-1; i++)
    {
      //calculate distance to point
      Point2D segStart = link.getPathPoint(i);
      double distanceToPoint = point.distance(segStart);
      if (distanceToPoint < maxPoint) maxPoint = distanceToPoint;

      //calculate distance to line
      Line2D.Double line = new Line2D.Double(segStart, link.getPathPoint(i+1));
      // ptLineDist measures to the infinite line through the segment, so a press beyond a
      // segment's end can still select that segment.
      double distanceToLine = line.ptLineDist(point);
      if (distanceToLine < maxLine)
      {
        maxLine = distanceToLine;
        segmentToSplit = i+1;
      }
    }

    // if point is close to a path point, then it is a drag not an insertion
    if (maxPoint / zoom < 5)
    {
      segmentToSplit = -1;
      linkDragged = null;
    }
  }

  public void view_mousePressed(MouseEvent lme)
  {
    LxAbstractView view = (LxAbstractView)lme.getComponent();
    LxComponent cmp = view.getLxComponentAt(lme.getPoint());

	// Takes focus so the view's key listener receives key events.
	view.requestFocusInWindow();

    if(cmp instanceof LxAbstractLink)
    {
      LxAbstractLink link = (LxAbstractLink)cmp;
      this.linkSelected = link;
      this.findWhatToDo(link, lme);
    }
  }

  public void view_mouseReleased(MouseEvent lme)
  {
    LxAbstractView view = (LxAbstractView)lme.getComponent();

    if(linkSelected != null)
    {
      // The link's shape is found through the user data set in ShapeUtil.createShapeFor, and it is
      // told to take up the edited path.
      Object shape = linkSelected.getUserData();
      if(shape != null && shape instanceof ILinkShape)
      {
        ((ILinkShape)shape).updateSelectedLink();
      }
    }

    // Clears all gesture state so the next press starts fresh.
    segmentInserted = false;
    segmentToSplit = -1;
    linkDragged = null;
    linkSelected = null;
  }

  public void view_mouseDragged(MouseEvent lme)
  {
    LxAbstractView view = (LxAbstractView)lme.getComponent();

    if (linkDragged != null) {
      double zoom = view.getZoomFactor();
      double x = (double) lme.getX()/zoom;
      double y = (double) lme.getY()/zoom;
        // The first drag inserts a point at segmentToSplit and every later drag moves that same
        // point, so the link gains at most one point per gesture.
        if (segmentInserted) {
           linkDragged.replacePath(x, y, segmentToSplit);
        } else {
           linkDragged.insertPath(x, y, segmentToSplit);
           segmentInserted = true;
           linkDragged.setSelected(false);
        }
        linkDragged.pathUpdated();
    }
  }

  /*
  ** Convert a logical (I)Position into a point
  ** in the viewport, scaled by the zoom factor.
  */
  public Point getViewPosition(IPosition p)
  {
    // Requires an attached view and truncates toward zero; x 10.7 at zoom 1.5 becomes 16.05 and
    // then 16.
    IPLxView view = this.getView();
    double zoom = view.getZoomFactor();
    return new Point((int)(p.getX()*zoom), (int)(p.getY()*zoom));
  }

  /*
  ** Convert a logical (I)Size into a dimension
  ** in the viewport, scaled by the zoom factor.
  */
  public Dimension getViewSize(ISize s)
  {
    // Scales and truncates the same way as getViewPosition, so a shape's zoomed bounds line up
    // with its zoomed position.
    IPLxView view = this.getView();
    double zoom = view.getZoomFactor();
    Dimension ret = new Dimension((int)(s.getWidth()*zoom),
                                  (int)(s.getHeight()*zoom));
    return ret;
  }

  public void scrollToVisible(IShape shape)
  {
    // Scrolls the view so the shape's zoomed bounding rectangle is visible.
    Point newP = getViewPosition(shape.getPosition());
    Dimension newS = getViewSize(shape.getSize());
    Rectangle r = new Rectangle(newP,newS);
    this.getView().scrollRectToVisible(r);
  }

  public void close()
  {
    // setUiObject(null) removes the listeners and clears the view's user data. The diagram is
    // notified even when no view was attached.
    IPLxView view = getView();
    if(view != null)
    {
      setUiObject(null);
      view.setUserData(null);
    }

    IDiagram dia = this.getDiagram();
    if(dia != null)
    {
      dia.viewClosed();
    }
  }
}
