package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;
import com.melsaro.diagnostics.client.gui.diagram.api.ISize;

import java.io.Serializable;

/**
 * A child shape of a containing <code>ComponentShape</code> on a call graph.
 * A called object that has a port shape displays as a contained object.
 * This port simply represents the actual call on the contained object if it
 * were a callable object as well as the containing component.
 * The consequences of this concept are dealt with in the Diagram itself mostly.
 */
public class PortShape
  extends    Shape
  implements Serializable {
  //--------------------------------------------------
  // Constants and Static Members
  //--------------------------------------------------
  
  /** Class serial version UID. */
  static final long         serialVersionUID      = -5314933291395390646L;
  
  /** The initial size of the shape. */
  private static final double INITIAL_WIDTH  = 20;
  
  /** The initial size of the shape. */
  private static final double INITIAL_HEIGHT = 20;
  
  //--------------------------------------------------
  // Constructors
  //--------------------------------------------------
  
  /**
   * Constructor for an empty <code>PortShape</code> object.
   */
  public PortShape() {
    super();
  }
  
  /**
   * Construct a <code>PortShape</code> object that is a copy of the given 
   * <code>PortShape</code> object.
   * @param aShape the shape to clone
   */
  public PortShape(PortShape aShape) {
    super(aShape);
  }
  
  /**
   * Construct a <code>PortShape</code> object that is this clone.
   * @return thisClone another exact copy of this object
   */
  public Object clone() {
    return new PortShape(this);
  }
  
  //----------------------------------------
  // Behavior Methods
  //----------------------------------------
  
  /**
   * Sets the visibility of the shape.  Called from Tree Mgr and elsewhere.
   * @param visible  true if it should be visible
   */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    // The parent is told of every call, even when visibility does not change.
    Shape parentShape = (Shape)getParent();
    if(parentShape != null && parentShape instanceof ComponentShape) {
      ((ComponentShape)parentShape).childPortVisibilityChanged(this, visible);
    }
    
    LxComponent ui = (LxComponent)getUiObject();
    if(ui != null) {
      // A hidden port is deselected and made unselectable so it cannot be picked while invisible.
      if(ui.isSelected()) {
        ui.setSelected(false);
      }
      ui.setSelectable(visible);
    }
  }
  
  //----------------------------------------
  // Update Methods
  //----------------------------------------
  
  /**
   * Overrides this method merely to create the shape for the diagram
   * when it is loaded.  This shape is for our use only and only valid
   * for a single cloning of the shape from the palette at design time.
   * This is an exception to the rule because the port is the replication
   * of a real object contained elsewhere.  If this object isnt on a diagram
   * then it doesnt need a user interface.
   * @param obj the graph to add to (should be the diagram)
   */
  public void updateShape(Object obj) {
    LxAbstractGraph graph = (LxAbstractGraph)obj;
    LxComponent lxUi = (LxComponent)getUiObject();
    
    if (lxUi == null) {
      // The UI comes from a palette entry matching the shape name; with no match nothing is drawn.
      lxUi = ShapeUtil.getLxComponentFromPalette(getName());
      if (lxUi == null) {
        return;
      }
      lxUi = (LxComponent)lxUi.clone();
      setUiObject(lxUi);
      ISize currentSize = getSize();
      // A shape without a size gets 20x20, then the stored size is read back from the UI.
      if (null == currentSize) {
        lxUi.setSize(INITIAL_WIDTH, INITIAL_HEIGHT);
        updateSize();
      } else {
        lxUi.setSize(currentSize.getWidth(), currentSize.getHeight());
      }
    }
    
    // The stored position is applied only before the UI joins a graph.
    if(lxUi.getGraph() == null) {
      IPosition currentPosition = getPosition();
      if(currentPosition != null) {
        setUiObject(null); //prevents an updateBounds message from setting the size
        lxUi.setLocation(currentPosition.getX(), currentPosition.getY());
        setUiObject(lxUi);
      }
    }
    
    super.updateShape(graph);
  }
}
