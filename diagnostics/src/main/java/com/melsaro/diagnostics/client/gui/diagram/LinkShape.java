package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxComponentEvent;
import com.loox.jloox.LxElement;
import com.loox.jloox.LxLink;
import com.loox.jloox.LxMouseEvent;
import com.loox.jloox.LxPathElement;
import com.melsaro.diagnostics.client.gui.diagram.api.ILinkShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISize;

import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.event.ChangeEvent;

/**
 * Base class for all link type shapes.
 */
public class LinkShape
  extends     Shape
  implements  ILinkShape {
  //--------------------------------------------------
  // Constants and Static Data Members
  //--------------------------------------------------
  
  /** Class serial version UID. */
  static final long serialVersionUID = 5511265431430893972L;
  
  /** 
   * The number of pixels to pad outside of edges of source shape when 
   * calculating self-linking call path. 
   */
  private static final int SELF_LINK_PAD = 20;
  
  //--------------------------------------------------
  // Member Data
  //--------------------------------------------------
  
  /** Path coordinates of link. */
  private double[] linkPath;
  
  /** Flag to indicate type of connection. */
  private short   linkType;
  
  /** Link arrow style flag. */
  private int     lineArrow;
  
  /** Link line cap style flag. */
  private int     lineCap;

  /** Link line join style flag. */
  private int     lineJoin;
  
  /** The source shape. */
  private IShape source;
  
  /** The target shape. */
  private IShape target;
  
  /**
   * Holds onto the saved link between changes to the UI Object. This allows
   * when we create a new LxObject to set the saved link in it when it gets
   * created (which might be after the constructor)
   */
  private transient double[] savedLinkPath = null;
  //--------------------------------------------------
  // Constructors
  //--------------------------------------------------
  /**
   * Constructs a link shape with no arguments for cloning and
   * externalization only.
   */
  public LinkShape() {
    super();
  }
  
  /**
   * Constructor for a <code>LinkShape</code> object with the given
   * source and target shapes.
   * @param aSource the source object for the link
   * @param aTarget the target object for the link
   */
  public LinkShape(IShape aSource, IShape aTarget) {
    // The diagram is taken from the source shape, so aSource must not be null; aTarget may be null
    // until a UI object is created.
    super((Diagram)aSource.getDiagram());
    source = aSource;
    target = aTarget;
  }

  /**
   * Copy constructor for a <code>LinkShape</code> object.
   * <br><i>Note: reference to source and target are passed through.</i>
   * @param toCopy the link to clone
   */
  public LinkShape(LinkShape toCopy) {
    // Source and target are shared with the copy, not cloned, so both links point at the same
    // endpoint shapes.
    super(toCopy);
    source = toCopy.getSource();
    target = toCopy.getTarget();
  }
  
  /**
   * Clones the link shape.
   * @return theLink clone
   */
  public Object clone() {
    return new LinkShape(this);
  }

  //----------------------------------------
  // Initialization Methods
  //----------------------------------------
  
  /**
   * Set the underlying jloox LxAbstractLink UI object that this transfer
   * object models.
   * @param ui the underlying graphical link for this interchange object
   */
  public void setUiObject(Object ui) {
    super.setUiObject(ui);
    // Only path elements carry a path; other UI objects keep whatever linkPath was already set.
    if (!(ui instanceof LxPathElement)) {
      return;
    }
    LxPathElement path = (LxPathElement)ui;
    
    //if the path element hasnt been morphed in (because this msg is probably
    //coming from updateShape) then the path isnt going to be setup, so dont
    //try and get it - dont care anyway!
    if(path.getGraph() == null) {
      return;
    }

    setLinkPath(path.getPath());
  }
  
  //----------------------------------------
  // Link Attribute Methods
  //----------------------------------------
   
  /**
   * Set the link arrowhead style.
   * @param arrow int flag of link arrow style
   */
  public void setLineArrow(int arrow) {
    lineArrow = arrow;

    Object ui = getUiObject();
    if (ui != null && ui instanceof LxAbstractLink) {
      LxAbstractLink link = (LxAbstractLink)ui;
      
      // The arrow is only pushed when it differs, but cap, join and type are always reapplied so
      // the UI link matches every stored style field.
      if(lineArrow != link.getLineArrow()) {
        link.setLineArrow(lineArrow);
      }
      link.setLineCap(lineCap);
      link.setLineJoin(lineJoin);
      link.setLinkType(linkType);
    }
  }
  
  /**
   * Set the link line cap style.
   * @param cap int flag of link line cap style
   */
  public void setLineCap(int cap) {
    lineCap = cap;

    Object ui = getUiObject();
    if (ui != null && ui instanceof LxAbstractLink) {
      LxAbstractLink link = (LxAbstractLink)ui;

      // Join and type are reapplied after the cap, in the same way as in setLineArrow.
      if(lineCap != link.getLineCap()) {
        link.setLineCap(lineCap);
      }

      link.setLineJoin(lineJoin);
      link.setLinkType(linkType);
    }
  }
  
  /**
   * Set the link join style.
   * @param join int flag of link line join style
   */
  public void setLineJoin(int join) {
    lineJoin = join;

    Object ui = getUiObject();
    if (ui != null && ui instanceof LxAbstractLink) {
      LxAbstractLink link = (LxAbstractLink)ui;
      
      if(lineJoin != link.getLineJoin()) {
        link.setLineJoin(lineJoin);
      }
    }
  }
  
  //----------------------------------------
  // Link Attribute Methods
  //----------------------------------------
  
  /** 
   * Returns the source of the link. 
   * @return theSource source shape for this link
   */
  public IShape getSource() {
    return source;
  }
  
  /** 
   * Returns the target of the link. 
   * @return theTarget target shape for this link
   */
  public IShape getTarget() {
    return target;
  }

  /**
   * Location does not apply to link shapes.
   * @param x location of the left edge of the shape
   * @param y location of the top edge of the shape
   */
  public void setPosition(double x, double y) {
    // Set position does not apply
  }
  
  /**
   * Gets the location of this shape without adornments.
   * Since a link doesnt have this concept at this point
   * @return theLocation the location 
   */
  public IPosition getPosition() {
    return null;
  }
  
  /**
   * Size does not apply to link shapes.
   * @param width the width of the shape
   * @param height the height of the shape
   */
  public void setSize(double width, double height) {
    // Set size does not apply
  }

  /**
   * Gets the size of this shape with adornments.
   * Since a link doesnt have this concept at this point
   * @return theSize the size 
   */
  public ISize getSize() {
    return null;
  }
  
  //----------------------------------------
  // Listener Implementation
  //----------------------------------------
  
  /**
   * Listens to changes to the link UI object.
   * Updates the link attribute data.  These are the link attributes that are 
   * shared with the diagram properties dialog.
   * 
   * @param event the change event to handle
   */
  public void stateChanged(ChangeEvent event) {
    super.stateChanged(event);
    // The cast assumes the UI object is a link; a non-link UI object would throw here instead of
    // returning.
    LxAbstractLink link = (LxAbstractLink)getUiObject();
    if(link == null) {
      return;
    }
    // Only the link type is read back here; arrow, join and cap are refreshed after a morph.
    linkType = link.getLinkType();
    _objectChanged();
  }

  /**
   * Updates the attributes after a morph.
   * @param event the event from the morph
   */
  public void lx_componentMorphed(LxComponentEvent event) {
    super.lx_componentMorphed(event);
    LxAbstractLink link = (LxAbstractLink)event.getComponent();
    if(link == null) {
      return;
    }

    // A morph can replace the styles, so the stored fields are reloaded from the new component.
    lineArrow = link.getLineArrow();
    lineJoin = link.getLineJoin();
    lineCap = link.getLineCap();
    _objectChanged();
  }

  public void setLinkPath(double[] aPath) {
    // The shapeMoving guard stops re-entry when link.setPath fires events that call back into this
    // method.
    if(shapeMoving || aPath == null) {
      return;
    }
    
    // Identical or equal paths are ignored, so no change notification is raised for a no-op
    // update.
    if(linkPath == aPath || (linkPath != null && Arrays.equals(linkPath, aPath))) {
      return;
    }
    
    // The array is stored by reference, so a caller that later changes aPath also changes
    // linkPath.
    linkPath = aPath;
    // The flag is cleared in finally so a failure in setPath cannot leave the shape ignoring every
    // later path.
    try {
      shapeMoving = true;
      Object ui = getUiObject();
      if(ui != null && ui instanceof LxAbstractLink) {
        LxAbstractLink link = (LxAbstractLink)ui;
        if(!Arrays.equals(linkPath, link.getPath())) {
          link.setPath(linkPath);
        }
      }
    } finally {
      shapeMoving = false;
    }
    // Listeners are notified only after the UI path has been updated and the guard released.
    _objectChanged();
  }

  public void lx_mouseReleased(LxMouseEvent event) {
    super.lx_mouseReleased(event);
    lx_linkChanged((LxAbstractLink)getUiObject());
    
    // After a drag a self link is rebuilt, so any user change to its shape is replaced by the
    // computed loop.
    if(isSelfLink()) {
      updateSelfLink();
    }
  }

  /**
   * A link resized LxEvent from the UI arrives here.
   */
  public void lx_componentResized(LxComponentEvent event) {
    super.lx_componentResized(event);
    lx_linkChanged((LxAbstractLink)event.getComponent());
  }
 
  /**
   * A link moved LxEvent from the UI arrives here.
   */
  public void lx_componentMoved(LxComponentEvent event) {
    super.lx_componentMoved(event);
    lx_linkChanged((LxAbstractLink)event.getComponent());
  }

  /**
   * One of the link adornment listeners will call this with
   * the current link (component).
   * @param link the link thats changed
   */
  private void lx_linkChanged(LxAbstractLink link) {
    setLinkPath(link.getPath());
  }
  
  public void updateSelectedLink() {
    lx_linkChanged((LxAbstractLink)getUiObject());
  }

  /**
   * Updates the visual element of a self-linking shape when one of the
   * endpoints of the link moves. There should only be one endpoint so it
   * is not necessary to maintain any data to know which endpoint was moved.
   * 
   * @param endpoint <code>IShape</code> that moved
   */
  public void endpointMoved(IShape endpoint) {
    updateSelfLink();
  }

  //----------------------------------------
  // Update Methods
  //----------------------------------------
  
  /** 
   * Creates a new UI object for GUI based shape classes. 
   * @param graph to add to (should be the diagram) 
   * @return liveObject as LxComponent instance 
   */
  public LxComponent createUiObject(LxAbstractGraph graph) {
    // The returned diagram is not used here.
    getDiagram();
    IShape endPointSource = getSource();
    IShape endPointTarget = getTarget();
    
    //doesnt have its endpoints so cant create a line
    if(endPointSource == null || endPointTarget == null) {
      return null;
    }

    //save off the settings for the link so they persist over changes
    //to the UI object (if one is not set)
    if(linkPath != null) {
      // A copy is saved because setUiObject below may overwrite linkPath with the new link's
      // default path.
      savedLinkPath = new double[linkPath.length];
      System.arraycopy(linkPath, 0, savedLinkPath, 0, linkPath.length);
    }
    
    LxLink linkUi = ShapeUtil.createLxLink(endPointSource, endPointTarget);
    // The path is restored later in updateShape, after the link has been added to the graph.
    setUiObject(linkUi);
    return linkUi;
  }

  /**
   * Update the state of the LxElement based on the current state of this 
   * shape. Applies the link cap, join, arrow and type styles.
   * @param element the UI element to update
   */
  protected void updateElementState(LxElement element) {
    super.updateElementState(element);
    
    if(element instanceof LxAbstractLink) {
      LxAbstractLink link = (LxAbstractLink)element;
      link.setLineCap(lineCap);
      link.setLineJoin(lineJoin);
      link.setLineArrow(lineArrow);
      link.setLinkType(linkType);
    }
  }

  /**
   * Call to update the state of the object represented by this shape based 
   * on the current state of the class (user changes etc.).
   * Set the shape name and size. 
   * @param obj the underlying loox graph.
   */
  public void updateShape(Object obj) {
    LxAbstractGraph graph = (LxAbstractGraph)obj;
    // If createUiObject finds no endpoints, edge stays null and nothing is added to the graph.
    if(getUiObject() == null) {
      createUiObject(graph);
    }
    LxAbstractLink edge = (LxAbstractLink)getUiObject();
    if(edge == null) {
      return;
    }
    updateShapeState(edge);
    // The link must be in the graph before its path is set; setUiObject ignores paths of links
    // outside a graph.
    graph.add(edge);
    
    //self links get a computed path, other links get their saved path back
    if(isSelfLink()) { 
      updateSelfLink();
    } else if(savedLinkPath != null) {
      setLinkPath(savedLinkPath);
    }

    //make sure we dont try to set it every time so that it retains user changes
    //to the position and size of the shape
    savedLinkPath = null;
  }
  
  public boolean isSelfLink() {
    // Identity comparison: a link is a self link only when source and target are the same object.
    return source == target;
  }
  
  public void updateSelfLink() {
    if(!isSelfLink()) {
      return;
    }

    LxAbstractLink link = (LxAbstractLink)getUiObject();
    if(link == null) {
      return;
    }

    // The loop is drawn around the component at the first handle; its user data must be the owning
    // Shape.
    LxComponent component = link.getHandle1().getComponent();
    Shape shape = (Shape)component.getUserData();
    if(shape == null) {
      return;
    }

    Point2D shapeLoc = new Point2D.Double(component.getCenterX(), component.getCenterY());
    ISize shapeSize = shape.getSize();
    // Half sizes are truncated to int, so a width of 101 gives w = 50.
    int w = (int)(shapeSize.getWidth() / 2);
    int h = (int)(shapeSize.getHeight() / 2);

    //calculate the last points on the link
    double pt3x = shapeLoc.getX() + w + SELF_LINK_PAD;
    double pt3y = shapeLoc.getY() + h + SELF_LINK_PAD;
    
    //now build the path
    //0,1 - p1
    //2,3 - p2
    //4,5 - p3
    //6,7 - p4
    //8,9 - p5 (the path stays open)
    double[] path = new double[] {
            pt3x-SELF_LINK_PAD, shapeLoc.getY(), //p1
            pt3x,         shapeLoc.getY(),       //p2
            pt3x,         pt3y,                  //p3
            shapeLoc.getX(),    pt3y,            //p4
            shapeLoc.getX(),    pt3y-SELF_LINK_PAD, //p5
            };
    
    link.setClosed(false);
    // The self link is forced to link type 1 whatever linkType holds.
    link.setLinkType((short)1);
    setLinkPath(path);
    // setLinkPath may skip the update while shapeMoving is set, so the computed path is stored
    // directly anyway.
    if(linkPath != path) {
      linkPath = path;
    }
  }
  
  @SuppressWarnings("unused")
  private void dbgDumpPath(String txt) {
    dbgDumpPath(txt, linkPath);
  }

  @SuppressWarnings("unused")
  private void dbgDumpPath(String txt, double[] path) {
    System.out.print(txt+": ");
    if(path == null) {
      System.out.println("   null ");
      return;
    }
    java.text.NumberFormat nf = java.text.NumberFormat.getInstance();
    nf.setMaximumFractionDigits(3);
    
    for(int i=0; i < path.length; i++) {
      // Values are read in pairs; an odd-length path would read past the end and throw.
      System.out.print("["+nf.format(path[i])+", "+nf.format(path[++i])+"] ");
    }
    System.out.println("");
  }
}
