/*
 * Shape is an abstract diagram node model that keeps its position, size, paint and line style in
 * sync with a LooX LxComponent held as its UI object, and arranges shapes in a parent/child tree.
 * Model setters store a value and push it onto the component. LooX listeners registered in
 * setUiObject carry component moves, resizes, visual changes and visibility changes back into the
 * model. Moving or resizing a parent shifts its children through updateChildPositions, and a fixed
 * child that moves, or a child that grows, moves or enlarges its parent. The shapeMoving,
 * manuallyResizing and modifyingStackOrder flags stop these two-way updates from recursing. Most
 * changes end in _objectChanged, which also marks the owning diagram modified.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractGroup;
import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxAppearanceAdapter;
import com.loox.jloox.LxAppearanceEvent;
import com.loox.jloox.LxAppearanceListener;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxComponentAdapter;
import com.loox.jloox.LxComponentEvent;
import com.loox.jloox.LxComponentListener;
import com.loox.jloox.LxContainerEvent;
import com.loox.jloox.LxElement;
import com.loox.jloox.LxHandle;
import com.loox.jloox.LxMouseAdapter;
import com.loox.jloox.LxMouseEvent;
import com.loox.jloox.LxMouseListener;
import com.loox.jloox.LxMouseMotionListener;
import com.melsaro.diagnostics.client.gui.diagram.api.IColor;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.IPaint;
import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISize;
import com.melsaro.diagnostics.client.gui.diagram.util.Position;
import com.melsaro.diagnostics.client.gui.diagram.util.Size;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.SneakyThrows;

/**
 * NOTES: Shapes keep track of their hierarchy, so moving a parent shape will move all children and the link shapes between all of the parent's
 * children will be updated to point to the relative ports. Shapes also keep track of their drawing order, making sure that link shapes are
 * drawn beneath the standard shapes, and parent shapes are drawn beneath child shapes.
 *
 * The Shape class is specific to the LooX library, and is fully implemented in this module. The lx objects defined in LooX must extend the
 * appropriate graphical objects in LooX.
 */

@SuppressWarnings( { "unchecked", "rawtypes" } )

public abstract class Shape extends ModelGlyph implements IShape, ItemListener, ChangeListener
{
	static final long serialVersionUID = -4689479227602022797L;

	// Margin added on every side of the children's bounding box in resizeToMatchChildren.
	private static final int RESIZE_TO_MATCH_PAD = 25;

	// Diagramming Attributes
	private Size size;
	private Position position;
	// Keeps track of shape overlapping - Used to better paint link shapes
  private int stackOrder = -1;
  private transient int savedStackOrder;
  // diagramming properties
  private IPaint paint = null;
  // Like paint, a null value or a value of -1 means "not set": updateElementState pushes only
  // non-null and positive values, so the palette component keeps its own defaults for the rest.
  private IColor lineColor = null;
  private float lineThickness = -1;
  private float[] lineDashes = null;
	private float transparency = -1;

	// Mirrored onto the LxComponent when set. The movable and resizable flags are also pushed down
	// through the whole child subtree, while selectable is not.
	private boolean userResizable = true;
	private boolean userMovable = true;
  private boolean selectable = true;

  private String toolTipText;

  // Shape hierarchy
  private Shape parent;
  // When true, setPosition on this shape calls the parent's updateFromChildMovement, so the parent
  // follows this child's moves.
  private boolean fixedChild = false;	// indicating if child will follow parent resizing and moving
  // Raw list of child Shape objects. Its order decides the getChild and setChildAt indexes and the
  // order in which children are restacked.
  private ArrayList childShapes;

  // the diagram this shape belongs to
  private IDiagram diagram;
  
  // operation flags
  protected transient boolean shapeMoving = false;
  // Set at the end of addEventListeners and cleared by removeEventListeners. updateShapeState
  // detaches and reattaches listeners only while it is true.
  protected transient boolean listeningForEvents = false;
  // Re-entry guard for lx_componentRestacked while it restacks the children.
  private transient boolean modifyingStackOrder = false;
  // While true, updateChildPositions and updateFromChildMovement do nothing, so fitting a parent
  // around its children does not push those children around again.
  private transient boolean manuallyResizing = false;

  // LooX listeners
  private transient Object lxComponentListener;	// LooX component listener
  // The listener fields are stored as Object and cast where used. Keeping the exact instances
  // created in addEventListeners lets removeEventListeners and updateShapeState remove the same
  // objects that were added.
  private transient Object lxAppearanceListener;
  private transient Object lxMouseListener;
  private transient Object lxMouseMotionListener;


  public Shape()
  {
    // The cast is needed to pick the Diagram constructor over the copy constructor, since a bare
    // null would match both.
    this((Diagram) null);
  }
  
	public Shape(Diagram aDiagram)
	{
	  super();
	  // The child list must exist before setDiagram runs, because setDiagram iterates the
	  // children.
	  childShapes = new ArrayList();
	  this.size = new Size(0, 0);
	  this.position = new Position(0, 0);
	  this.setDiagram(aDiagram);
	}

	// Lets checked exceptions from the clone calls below propagate without being declared.
	@SneakyThrows
	public Shape(Shape source)
	{
	  super(source);
	  // Created before setDiagram iterates it; at that point the list is still empty, and the
	  // cloned children are added afterwards.
	  childShapes = new ArrayList();

	  if(source != null)
	  {
	    setDiagram(source.getDiagram());

			if(source.getPaint() != null)
			{
		    // Paint and line colour are cloned so the copy can be restyled without touching the
		    // source. Line dashes come from getLineDashes, which already returns a new array.
		    this.paint = (IPaint) source.getPaint().clone();
			}

			if(source.getLineColor() != null)
			{
		    this.lineColor = (IColor) source.getLineColor().clone();
			}

	    this.lineDashes = source.getLineDashes();
	    this.lineThickness = source.getLineThickness();
	    this.transparency = source.getTransparency();

	    this.size = new Size(source.getSize());
		  this.position = new Position(source.getPosition());

		  for(Iterator children = source.getChildIterator(); children.hasNext();)
		  {
		    Shape child = (Shape) children.next();
		    // Each child is cloned through the abstract clone and then attached by addChild, which
		    // points the clone's parent at this copy and registers it with the diagram.
		    addChild((Shape) child.clone());
		  }
	  }
	}

	protected void _objectChanged()
	{
	  // Besides the superclass notification, flags the owning diagram as modified, if there is
	  // one.
	  super._objectChanged();
	  if(this.diagram != null)
	  {
	    this.diagram.setModified(true);
	  }
	}

	protected void setManuallyResizing(boolean b)
	{
		// Lets subclasses suppress the parent/child follow-up moves while they resize this shape
		// themselves.
		manuallyResizing  = b;
	}

	public IDiagram getDiagram()
	{
	  return this.diagram;
	}

	public void setDiagram(IDiagram aDiagram)
	{
	  // Assigned recursively, so the whole subtree refers to the same diagram.
	  this.diagram = aDiagram;
	  for(Iterator i = getChildIterator(); i.hasNext(); )
	  {
	    ((Shape) i.next()).setDiagram(aDiagram);
	  }
	}

	public void removeFromDiagram()
	{
		IDiagram diagram = this.getDiagram();
		if(diagram != null)
		{
			// The component is removed only when it currently belongs to this diagram's graph;
			// otherwise nothing happens.
			LxAbstractGraph graph = (LxAbstractGraph) diagram.getUiObject();
			LxComponent lxc = (LxComponent) getUiObject();
			if(lxc != null && graph != null && graph == lxc.getGraph())
			{
				graph.remove(lxc);
			}
		}
	}

	protected LxAbstractGraph getGraph()
	{
		// Returns null when no UI object exists yet.
		final LxComponent thisUi = (LxComponent) getUiObject();
		if(thisUi == null)
		{
			return null;
		}
		return thisUi.getGraph();
	}

	public boolean isUserResizable()
	{
	  return this.userResizable;
	}
	
	public void setUserResizable(boolean v)
	{
	  // Each child calls setUserResizable in turn, so the flag reaches every descendant before the
	  // component is updated.
	  this.userResizable = v;
	  
	  Iterator i = getChildIterator();
	  while(i.hasNext())
	  {
	    IShape child = (IShape) i.next();
	    child.setUserResizable(v);
	  }
	  
	  Object ui = this.getUiObject();
	  if(ui != null && ui instanceof LxComponent)
	  {
	    ((LxComponent) ui).setUserResizable(v);
	  }
	  _objectChanged();
	}

	public boolean isUserMovable()
	{
	  return this.userMovable;
	}

	public void setUserMovable(boolean v)
	{
	  this.userMovable = v;

	  Iterator i = getChildIterator();
	  while(i.hasNext())
	  {
	    IShape child = (IShape) i.next();
	    child.setUserMovable(v);
	  }

	  Object ui = this.getUiObject();
	  if(ui != null && ui instanceof LxComponent)
	  {
	    ((LxComponent) ui).setUserMovable(v);
	  }
	  _objectChanged();
	}

  public boolean isSelectable()
  {
    return this.selectable;
  }

  public void setSelectable(boolean v)
  {
    // Unlike the movable and resizable flags, this flag is not propagated to children.
    this.selectable = v;

    Object ui = this.getUiObject();
    if(ui != null && ui instanceof LxComponent)
    {
      ((LxComponent) ui).setSelectable(v);
    }
    _objectChanged();
  }

  public void setSelected(boolean v)
  {
    // Selecting a non-selectable shape forwards the request to its parent, repeating upward until
    // a selectable ancestor or the root is reached. For example, clicking a non-selectable child
    // of a selectable parent selects the parent's component. Deselection always applies to this
    // shape's own component.
    if (v && !this.isSelectable())
    	{
    		if (parent != null)
    		{
    			parent.setSelected(v);
    		}
    	}
    	else	{
		    Object ui = this.getUiObject();   	
		    if(ui != null && ui instanceof LxComponent)
		    {
		      ((LxComponent) ui).setSelected(v);
		    }
		}
  }
	public Iterator getChildIterator()
	{
	  return childShapes.iterator();
	}

	public int getChildCount()
	{
		return childShapes.size();
	}

	public Shape getChild(int index)
	{
		// Returns null when the index is at or beyond the child count, instead of throwing.
		if(childShapes != null && childShapes.size() >= index + 1)
		{
			return (Shape) childShapes.get(index);
		}

		return null;
	}

	public boolean hasChild(final IShape aChild, final boolean recursive)
	{
	  // Recursive mode searches every descendant depth-first before checking direct membership.
	  // Matching uses the list's equals-based contains.
	  if(recursive)
	  {
	    for(int i = 0; i < childShapes.size(); i++)
	    {
	      IShape child = (IShape) childShapes.get(i);
	      if(child.hasChild(aChild, recursive))
	      {
	        return true;
	      }
	    }
	  }
	  return childShapes.contains(aChild);
	}

	public boolean hasParent(final Shape aParent, final boolean recursive) 
	{
	  // Compares ancestors by identity; recursive mode walks the chain up to the root.
	  Shape parent = (Shape) getParent();
	  if(parent == null)
	  {
	    return false;
	  }
	  if(parent == aParent)
	  {
	    return true;
	  }
	  if(recursive)
	  {
	    return parent.hasParent(aParent, recursive);
	  }
	  return false;
	}

	public void setChildAt(final int index, final Shape aChild)
	{
	  // An index at or past the end appends the child. Otherwise the entry at that index is
	  // replaced. _updateChild then copies the flags, sets the parent and registers the child with
	  // the diagram.
	  if(childShapes.size() <= index)
	  {
	    childShapes.add(aChild);
	  } else
	  {
	    childShapes.set(index, aChild);
	  }

	  _updateChild(aChild);
	  _objectChanged();
	}

	public void insertChildAt(final int index, final IShape aChild)
	{
	  // The child is inserted first, so when setParent calls back into addChild, that call finds
	  // it already in the list and returns without adding a duplicate.
	  childShapes.add(index, aChild);

	  if(aChild.getParent() != this)
    {
      aChild.setParent(this);
    }
	  _updateChild(aChild);
		_objectChanged();
	}

	public void removeChild(final IShape aChild)
	{
	  // Does nothing when the shape is not a child. The child's parent is cleared only if it still
	  // points here.
	  int index = childShapes.indexOf(aChild);
	  if(index >= 0)
	  {
	    // The entry is removed before setParent(null) runs. When setParent calls back into
	    // removeChild, indexOf then returns -1, which ends the recursion.
	    childShapes.remove(index);
	    if(aChild.getParent() == this)
	    {
	      aChild.setParent(null);
	    }
	  	_objectChanged();
	  }
	}

  public void addChild(final IShape aChild)
  {
    // Duplicates are ignored. A shape that already has this shape among its descendants is
    // refused, which prevents cycles in the tree.
    if(childShapes.indexOf(aChild) != -1)
    {
      return;
    }
    if(aChild.hasChild(this, true))
    {
      return;
    }
    // The child is added to the list before _updateChild. When _updateChild calls setParent, and
    // setParent calls addChild again, the duplicate check returns early.
    childShapes.add(aChild);
  	_updateChild(aChild);
  	_objectChanged();
  }

  private void _updateChild(final IShape aChild)
  {
    // Copying the movable and resizable flags recurses through the child's own subtree. The child
    // is then registered with this shape's diagram.
    aChild.setUserMovable(this.isUserMovable());
 	  aChild.setUserResizable(this.isUserResizable());
  	if(aChild.getParent() != this)
  	{
  		aChild.setParent(this);
  	}
  	if(diagram != null)
    {
  	  diagram.addShape(aChild);
    }
  }

	public Shape getBaseParent()
	{
	  // Follows parent links up to the root; a shape without a parent is its own base parent.
	  if(parent == null)
	  {
	    return this;
	  }
	  return parent.getBaseParent();
	}

  public Shape getSharedBaseParent(final Shape otherShape)
  {
    // The base parent has no parent, so the loop checks only this shape's root. The result is that
    // root when otherShape lies anywhere below it, and null otherwise, including when otherShape
    // is the root itself.
    Shape parentToCheck = this.getBaseParent();
    while(parentToCheck != null)
    {
      if(parentToCheck.hasChild(otherShape, true))
      {
      	return parentToCheck;
      }
      parentToCheck = (Shape) parentToCheck.getParent();
      if(parentToCheck != null)
      {
        parentToCheck = parentToCheck.getBaseParent();
      }
    }
      return null;
  }

	public IShape getParent()
	{
	  return this.parent;
	}

	public void setParent(final IShape aParent)
	{
	  final Shape oldParent = parent;
	  // The field is assigned before the old and new parents are touched. The old parent's
	  // removeChild then sees a different parent and does not clear it, and the new parent's
	  // _updateChild sees this parent already set and does not call setParent again.
	  this.parent = (Shape) aParent;

	  if(oldParent != null && oldParent != aParent)
	  {
	    oldParent.removeChild(this);
	  }

	  if(this.parent != null)
	  {
	    this.parent.addChild(this);
	  }
	  _objectChanged();
	}

	/**
	 * If fixedChildPositions is false, then if the child is moved relative to the parent, it will pick up that change.
	 * If fixedChildPositions is true, then if the parent is ever moved, then the child will move the same amount.
	 * The child should always move.
	 * @param fixed
	 */
	public void setFixedChild(final boolean fixed)
	{
	  // Takes effect on the next setPosition of this shape.
	  this.fixedChild = fixed;
	  _objectChanged();
	}

	public boolean getFixedChild()
	{
	  return this.fixedChild;
	}

	public void setToolTipText (final String someText)
	{
	    this.toolTipText = someText;
	  _objectChanged();
	}

	public String getToolTipText()
	{
	    return this.toolTipText;
	}

	/**
   * Make sure the shape reflects its current state.
	 */
  	public void updateShapeState()
	{
		// Does nothing when there is no UI object or it is not an LxComponent.
		Object ui = this.getUiObject();
		if(ui != null && ui instanceof LxComponent)
		{
			this.updateShapeState((LxComponent) ui);
		}
	}

	/**
	 * This method takes a newly created LxComponent, and updates it according to
	 * the current state of the shape.  This will allow an LxComponent to be pulled
	 * off the palette in the default state, then updated when shapes are loaded.
	 */
	public void updateShapeState(final LxComponent cmp)
	{
	  // Listeners are detached while model values are pushed, so the visual events this causes do
	  // not come back through stateChanged or lx_componentMorphed and overwrite the model. The
	  // finally block reattaches them even if the update throws.
	  if(cmp instanceof LxElement)
	  {
	    LxElement lxe = (LxElement) cmp;
	    // temporarily stop listening to element changes
      if(listeningForEvents)
      {
        lxe.removeVisualListener(this);
        lxe.removeComponentListener((LxComponentListener) lxComponentListener);
      }
      try
      {
      	this.updateElementState(lxe);
      } finally
      {	// don't stop listening, unless we weren't listening to start with
      	if (listeningForEvents)
      	{
      		lxe.addVisualListener(this);
      		lxe.addComponentListener((LxComponentListener) lxComponentListener);
      	}
      }
	  } else if(cmp instanceof LxAbstractGroup)
	  {
	    // Groups are handled through the appearance listener, because addEventListeners registers
	    // that listener for groups instead of the visual listener.
	    LxAbstractGroup lxg = (LxAbstractGroup) cmp;
	    if(listeningForEvents)
	    {
	      lxg.removeAppearanceListener((LxAppearanceListener) lxAppearanceListener);
	    }
	    try
	    {
      	updateGroupState(lxg);
      } finally
      {
      	if(listeningForEvents)
        {
          lxg.addAppearanceListener((LxAppearanceListener) lxAppearanceListener);
        }
      }
	  }
	}

	protected void updateGroupState(final LxAbstractGroup group)
	{
	  // Only direct LxElement children are restyled, each through updateShapeState; nested groups
	  // are skipped.
	  LxComponent[] cs = group.getComponents();
	  for(int i = 0; i < cs.length; i++)
	  {
	    if(cs[i] instanceof LxElement)
	    {
        updateShapeState(cs[i]);
	    }
	  }
	}

	protected void updateElementState(final LxElement element)
	{
	  // Only values that are set are pushed. For example, the default lineThickness of -1 leaves
	  // the component's own thickness, and a transparency of 0 is also not pushed because the test
	  // is > 0.
	  if(lineColor != null && lineColor.getColor() != null)
	  {
	  	element.setLineColor(lineColor.getColor());
	  }
	  if(paint != null && paint.getPaint() != null)
	  {
	  	element.setPaint(paint.getPaint());
	  }
	  if(lineThickness > 0)
	  {
	  	element.setLineThickness(lineThickness);
	  }
	  if(lineDashes != null)
	  {
	  	element.setLineDashes(lineDashes);
	  }
	  if(this.transparency > 0)
	  {
	  	element.setTransparency(this.transparency);
	  }
	}

  protected LxComponent createUiObject(LxAbstractGraph graph)
  {
    // There are three outcomes. The current component is reused when the shape has no name or the
    // names match. Null is returned when there is neither a graph nor a component. Otherwise a
    // fresh component is cloned from the palette entry named by getShapeName and replaces the old
    // one.
    IPosition position = this.getPosition();
    ISize size = this.getSize();

    LxComponent lxUi;
    LxComponent currentLxUi = (LxComponent) this.getUiObject();
    if(graph == null && currentLxUi != null)
    {
      // When no graph is passed, the current component's graph is used, so the replacement goes
      // into the same graph.
      graph = currentLxUi.getGraph();
    }

    String aName = this.getName();
    if(currentLxUi != null && (aName == null || (aName.equals(currentLxUi.getName()))))
    {
      lxUi = currentLxUi;
    } else if(graph == null && currentLxUi == null)
    {
    	return null;
    } else
    {
      // Returns null when the palette has no entry under this shape's name; the current UI object
      // is then left as it is.
      LxComponent palette = ShapeUtil.getLxComponentFromPalette(this.getShapeName());
      if(palette == null)
      {
				return null;
      }
			// The palette entry is a shared template, so only the copy is positioned, styled and
			// added.
			lxUi = (LxComponent)palette.clone();	// must create a copy

      if(position != null)
      {
        lxUi.setLocation(position.getX(), position.getY());
      } if(size != null)
      {
        lxUi.setSize(size.getWidth(), size.getHeight());
      }

      // Styles the fresh component before it becomes the UI object; listeners are not attached yet
      // at this point.
      updateShapeState(lxUi);

      // setUiObject detaches listeners and user data from the old component and attaches them to
      // the new one before the links are moved.
      this.setUiObject(lxUi);
      if(currentLxUi != null)
      {
        // update any links that point to old lxUi
        LxAbstractLink[] links = graph.getLinks(currentLxUi);
        if(links != null && links.length > 0)
        {
          // Each link end attached to the old component is found by its handle index and moved to
          // the handle with the same index on the new component. Ends whose index is negative
          // belong to another component and are left alone.
          for (int i = 0; i < links.length; i++)
          {
            LxHandle handle = links[i].getHandle1();
            int index = currentLxUi.getHandleIndex(handle);
            if (index >= 0) {
            	LxHandle p = lxUi.getHandle(index);
              links[i].setHandles(lxUi.getHandle(index), links[i].getHandle2());
            }
            handle =links[i].getHandle2();
            index= currentLxUi.getHandleIndex(handle);
            if(index >= 0) {
              LxHandle p = lxUi.getHandle(index);
              links[i].setHandles(links[i].getHandle1(), lxUi.getHandle(index));
            }
          }
        }

        currentLxUi.setUserData(null);

        // The old component is removed from the graph only after every link has been repointed.
        graph.remove(currentLxUi);
      }
    }
    return lxUi;
  }


	/**
	 * updateShape does all of the updating necessary between the GUI shape
	 * state and the LxComponent state.  It must be able to be called both by
	 * the jloox thread, and by the Swing thread.
	 */
  public void updateShape(Object obj)
  {
    LxAbstractGraph inGraph = (LxAbstractGraph)obj;
    // Creates the component on demand when a graph is given. The method returns early when it ends
    // up with no component, or with no graph from either the argument or the component.
    if(this.getUiObject() == null && inGraph != null)
    {
      createUiObject(inGraph);
    }

    LxComponent lxUi = (LxComponent)this.getUiObject();
    if(lxUi == null)
    {
      return;
    }

    if(inGraph == null)
    {
      inGraph = lxUi.getGraph();
    }

    final LxAbstractGraph graph = inGraph;
    if(graph == null)
    {
      return;
    }

    IPosition pos = this.getPosition();
    if(pos != null)
    {
      lxUi.setLocation(pos.getX(), pos.getY());
    }
    ISize size = this.getSize();
    if(size != null )
    {
      lxUi.setSize(size.getWidth(), size.getHeight());
    }

		// The interaction flags and visibility are reapplied each time, so a component created
		// from the palette takes on the model's state.
		lxUi.setUserResizable(userResizable);
		lxUi.setUserMovable(userMovable);
    lxUi.setSelectable(selectable);
    lxUi.setVisible(this.isVisible());

    // The component is added only when it is not already in this graph, so repeated calls do not
    // add it twice.
    if(lxUi.getGraph() != graph)
    {
      graph.add(lxUi);
    }

    // Runs after the location is set, so negative coordinates are clamped and the views grown
    // using the final position.
    this.checkViewBoundaries();

    for(Iterator i = getChildIterator(); i.hasNext(); )
    {
      final Shape shape = (Shape) i.next();
      // Only children that already have a component are updated, and only when that component sits
      // in a different graph; see updateChildShape.
      updateChildShape(graph, shape);
    }
  }

	/**
	 * This method updates all graphical shape models associated with this shape's children.  This
	 * method should only be called from the shape model thread, though it will fail to do the
	 * updating if the graphical shape was created on the swing thread.  To prevent this call
	 * this method by running SwingUtilities.invokeLater.
	 * @param graph
	 */
 	protected void updateChildShape(LxAbstractGraph graph, Shape child)
  {
    // A child already in this graph is left alone. Otherwise child.updateShape adds it and
    // recurses into its own children. Children without a UI object are skipped.
    LxComponent ui = (LxComponent) child.getUiObject();
    if(ui != null && ui.getGraph() != graph)
    {
      child.updateShape(graph);
      return;
    }
	}

	public void lower()
	{
	  if(!(this.getUiObject() instanceof LxComponent))
	  {
	    return;
	  }

    // Moves the component to the bottom of its graph's stacking order.
    LxComponent cmp = (LxComponent) this.getUiObject();
		LxAbstractGraph graph = cmp.getGraph();
    graph.lower(cmp);
	}

	/**
	 * Restacks child shapes down to targetLocation.  If target location
	 * is less than 0, then all shapes will go to the bottom of the stack order.
	 * @param targetLocation
	 */
  public void restackChildrenTo(int targetLocation)
  {
    // Link components attached to this shape are lowered first. Each child is then either sent to
    // the bottom (negative target) or moved to the target index one step at a time. For example, a
    // child at index 7 with target 4 receives three stepDown calls.
    if(!(this.getUiObject() instanceof LxComponent))
    {
      return;
    }

    LxComponent cmp = (LxComponent) this.getUiObject();
		LxAbstractGraph graph = cmp.getGraph();
		// put our link shapes at the very bottom
    LxAbstractLink[] links = graph.getLinks(cmp);
    for (int i = 0; i < links.length; i++)
    {
      // The user data is the back-reference set in setUiObject, so only links owned by a LinkShape
      // model are lowered.
      Object ud = links[i].getUserData();
      if (ud != null && ud instanceof LinkShape) {
        LinkShape linkShape = (LinkShape) ud;
        linkShape.lower();
      }
    }

  	for (Iterator i = this.getChildIterator(); i.hasNext(); )
  	{
  	  Shape child = (Shape) i.next();

  		if(targetLocation < 0)
  		{
  			child.lower();
  		}
  		else
  		{
  			// Reads the child's current graph index, which also refreshes its cached stackOrder,
  			// to work out how many steps are needed.
  			int childLocation = child.updateStackOrder();
  			if(childLocation > targetLocation)
  			{
  				for(int j = 0; j < childLocation - targetLocation; j++)
  				{
  					child.stepDown();
  				}
  			} else if(childLocation < targetLocation)
  			{
  				for(int j = 0; j < targetLocation - childLocation; j++)
  				{
  					child.stepUp();
  				}
  			}
  		}
  	}
	}

	public void stepDown()
	{
	  // Does nothing when there is no LxComponent or it is not in a graph; raise and stepUp below
	  // follow the same pattern.
	  if(!(this.getUiObject() instanceof LxComponent))
	  {
	    return;
	  }

		LxComponent cmp = (LxComponent) this.getUiObject();
		LxAbstractGraph graph = cmp.getGraph();
		if(graph == null)
		{
			return;
		}
		graph.stepDown(cmp);
	}

	public void raise()
	{
	  if(!(this.getUiObject() instanceof LxComponent))
	  {
	    return;
	  }

		LxComponent cmp = (LxComponent) this.getUiObject();
		LxAbstractGraph graph = cmp.getGraph();
		if(graph == null)
		{
			return;
		}
		graph.raise(cmp);
	}

	public void stepUp()
	{
	  if(!(this.getUiObject() instanceof LxComponent))
	  {
	    return;
	  }

		LxComponent cmp = (LxComponent) this.getUiObject();
		LxAbstractGraph graph = cmp.getGraph();
		if(graph == null)
		{
			return;
		}
		graph.stepUp(cmp);
	}

	// 2D rendering-related interface methods
	public String getShapeName()
	{
	  // The shape name is the glyph name, and createUiObject uses it to pick the palette entry to
	  // clone.
	  return this.getName();
	}
	public void setShapeName(String aShapeName)
	{
	  this.setName(aShapeName);
	}
	public IPaint getPaint()
	{
	  return this.paint;
	}
	public void setPaint(IPaint aPaint)
	{
	  // Stores the given object itself and pushes it to the component.
	  this.paint = aPaint;
		updateShapeState();
	}
	public void setPaint(Paint aPaint)
	{
	  // Reuses the existing wrapper when it reports the same class, so the IPaint instance stays
	  // the same; otherwise the paint is wrapped anew.
	  if(this.paint != null && this.paint.sameClass(aPaint))
	  {
	  	this.paint.setPaint(aPaint);
	  } else
	  {
	  	this.paint = com.melsaro.diagnostics.client.gui.diagram.util.Paint.wrapPaint(aPaint);
	  }
	  updateShapeState();
	}
	public IColor getLineColor()
	{
	  return this.lineColor;
	}
	public void setLineColor(IColor aColor)
	{
	  this.lineColor = aColor;
		updateShapeState();
	}
	public void setLineColor(Color aColor)
	{
	  // Creates a wrapper on first use and afterwards updates the existing wrapper in place.
	  if(this.lineColor == null)
	  {
	    this.lineColor = new com.melsaro.diagnostics.client.gui.diagram.util.Color(aColor);
	  } else
	  {
	    this.lineColor.setColor(aColor);
	  }
	  updateShapeState();
	}
  public float getLineThickness()
  {
    return this.lineThickness;
  }
  public void setLineThickness(float f)
  {
    // Stores the value only; it reaches the component the next time updateShapeState runs.
    // setTransparency below behaves the same way.
    this.lineThickness = f;
  }

  public float getTransparency()
  {
  	return this.transparency;
  }

  public void setTransparency(float f)
  {
    this.transparency = f;
  }
  public float[] getLineDashes()
  {
    // Returns a fresh copy, so callers cannot change the stored array.
    if(lineDashes == null)
    {
      return null;
    }
    float[] ret = new float[lineDashes.length];
    System.arraycopy(lineDashes, 0, ret, 0, lineDashes.length);
    return ret;
  }

	public IPosition getPosition()
	{
	  return position;
	}
	public double getX()
	{
	  return position.getX();
	}
	public double getY()
	{
	  return position.getY();
	}
	public double getWidth()
	{
	  return size.getWidth();
	}
	public double getHeight()
	{
	  return size.getHeight();
	}

	public void setPosition(IPosition aPosition)
	{
	  // Delegates to the coordinate version, so the same re-entry and follow-up rules apply.
	  setPosition(aPosition.getX(), aPosition.getY());
	}

	public void setPosition(final double x, final double y)
	{
		// don't move if already moving.
		if(shapeMoving)
		{
			return;
		}
		// An unchanged position returns before any event, child update or modification flag.
		if(x == this.getX() && y == this.getY())
		{
			return;
		}

		try
		{
			shapeMoving = true;
	
			// Snapshots of the previous geometry are taken before the fields change, because
			// updateChildPositions compares the old and new bounds.
			Position prevPosition = new Position(getPosition());
			Size prevSize = new Size(getSize());
			this.position.setX(x);
			this.position.setY(y);
	
			Object ui = this.getUiObject();
			if(ui != null && ui instanceof LxComponent)
			{
				LxComponent lx = (LxComponent) ui;
				// The component is moved only when it differs, which avoids a redundant move
				// event.
				if(x != lx.getX() || y != lx.getY())
				{
					lx.setLocation(x, y);
				}
			}
	
			if(prevPosition != null && prevSize != null)
			{
				// A fixed child drags its parent along unless the parent itself is already in
				// setPosition, which is the case when the parent is the one moving the child.
				if(parent != null && !parent.isMoving())
				{
					if(fixedChild)
					{
						parent.updateFromChildMovement(this, prevPosition, this.getSize());
					}
				}
				updateChildPositions(prevPosition, prevSize);
			}
			_objectChanged();
		} finally
		{
			// Cleared in finally, so an exception cannot leave the shape permanently refusing
			// moves.
			shapeMoving = false;
		}
	}

	/**
	 * Updates the shape position based on the moving of the UI object.  This
	 * will be called via an event handler on the Swing thread.  Therefore the
	 * UI object cannot be set during this method.
	 */
	public void updatePosition()
	{
	  // Pulls the component's location into the model; setPosition then drives the child and
	  // parent follow-up moves.
	  Object ui = this.getUiObject();
	  if(ui != null && ui instanceof LxComponent)
	  {
	    LxComponent lx = (LxComponent) ui;
	    setPosition(lx.getX(), lx.getY());
	  }
	}

	public ISize getSize()
	{
	  return size;
	}

	public void setSize(final ISize aSize)
	{
	  // Delegates to the coordinate version.
	  setSize(aSize.getWidth(), aSize.getHeight());
	}
	
	/**
	 * This method <B>must</B> be called only on the Swing thread.
	 * @param width
	 * @param height
	 */
  public void setSize(final double width, final double height)
  {
    // Unlike setPosition, there is no moving flag. The echo from componentResized ends here
    // because the component already has the same size.
    if(width == this.getWidth() && height == this.getHeight())
    {
      return;
    }

    Position prevPosition = new Position(getPosition());
    Size prevSize = new Size(getSize());
    this.size.setWidth(width);
    this.size.setHeight(height);

    Object ui = this.getUiObject();
    if(ui != null && ui instanceof LxComponent)
    {
      LxComponent lx = (LxComponent) ui;
      if(width != lx.getWidth() || height != lx.getHeight())
      {
        lx.setSize(width, height);
      }
    }
    if(prevPosition != null && prevSize != null)
    {
    	// A resized child first makes its parent grow to enclose it, and resizeToMatch cascades up
    	// through the ancestors through their own setSize. The children of this shape then follow.
    	if (parent != null)
    	{
    		parent.resizeToMatch(this);
    	}
      updateChildPositions(prevPosition, prevSize);
    }
    _objectChanged();
  }

	public void updateSize()
	{
	  Object ui = this.getUiObject();
	  if(ui != null && ui instanceof LxComponent)
	  {
	    LxComponent lx = (LxComponent) ui;
	    setSize(lx.getWidth(), lx.getHeight());
	  }
	}

	public Rectangle2D getBounds()
	{
	  // Builds a new rectangle on each call, so callers may modify it.
	  return new Rectangle2D.Double(position.getX(), position.getY(), size.getWidth(), size.getHeight());
	}
	
	/**
	 * The paramater sets the center position of this shape to match the center
	 * position of the parameter shape.  If hooking objects together, this makes
	 * the looks correct for having the links come in the center of the object.
	 * @param otherShape
	 */
	public void setCenterToMatch(final Shape otherShape)
	{
		// Example: another shape at (100,50) sized 40x20 has its centre at (120,60), so a 10x10
		// shape is placed at (115,55). Returns without moving when either shape lacks a position
		// or size.
		final IPosition pos = otherShape.getPosition();
		final ISize size = otherShape.getSize();
		if(pos == null || size == null)
		{
			return;
		}
			
		ISize mySize = this.getSize();
		if(mySize == null)
		{
			return;
		}
		this.setPosition(pos.getX() + size.getWidth() / 2 - mySize.getWidth() /2, 
		                 pos.getY() + size.getHeight() / 2 - mySize.getHeight() / 2);
	}

	public void setVisible(final boolean visible)
	{
	  // A child whose new visibility differs from its parent's stops following the parent's later
	  // visibility changes. For example, a child hidden while its parent is visible stays hidden
	  // when the parent is hidden and shown again.
	  super.setVisible(visible);
	  if (parent != null)
	  {
	  	if (parent.isVisible() != visible)
	  	{
	  		setFollowingVisibleDefault(false);
	  	} else
	  	{
	  		setFollowingVisibleDefault(true);
	  	}
	  }
	  
		final Object uiOb = this.getUiObject();
		if(uiOb != null && uiOb instanceof LxComponent)
		{
			LxComponent component = (LxComponent) uiOb; 
			// The component is changed only when its state differs. A component that becomes
			// hidden is also deselected.
			if((visible && !component.isVisible()) || (!visible && component.isVisible()))
			{
			  component.setVisible(visible);
			  
			} 
			if (!visible && component.isSelected())
			{
				component.setSelected(false);
			}
		}
		
    for(Iterator i = getChildIterator(); i.hasNext(); )
    {
      final Shape child = (Shape) i.next();
      setChildVisible(child, visible);
    }		
	}
	
	public void setChildVisible(final Shape child, final boolean visible)
	{
    // Only children still following the default take on the new visibility; each of them then
    // repeats this for its own children.
    if(child.isFollowingVisibleDefault())
    {
      child.setVisible(visible);
    }
	}
	
  public int getStackOrder()
  {
  	return this.stackOrder;
  }

  public void setStackOrder(int i)
  {
  	// Marks the shape modified only when the value actually changes.
  	if(i != this.stackOrder)
  	{
  	  this.stackOrder = i;
  	  _objectChanged();
  	}

  }

  public int updateStackOrder()
  {
  	// Falls back to the cached value, -1 until first read, when there is no component or graph.
  	LxComponent cmp = (LxComponent) this.getUiObject();
  	LxAbstractGraph graph = getGraph();
  	if(graph == null || cmp == null)
  	{
  		return this.stackOrder;
  	}
  	return updateStackOrder(graph, cmp);
  }

  // Reads the component's index in the graph as the stack order.
  public int updateStackOrder(LxAbstractGraph graph, LxComponent cmp)
  {
  	// Overwrites the cache with the live index, because restacking done through LooX is not always
  	// reported to the shape.
  	this.stackOrder = graph.getComponentIndex(cmp);
  	return stackOrder;
  }

	protected void addEventListeners(LxComponent cmp)
	{
    // Adapter objects forward LooX events to the overridable lx_ methods. They are kept in fields
    // so the same instances can be removed later.
    lxComponentListener = new LxComponentAdapter()
    {
    	public void componentMoved(final LxComponentEvent lce) 
    	{
    	  Shape.this.lx_componentMoved(lce);
    	}
    	public void componentResized(final LxComponentEvent lce) 
    	{
    	  Shape.this.lx_componentResized(lce);
    	}
    	public void componentHidden(final LxComponentEvent lce)
    	{
    	  Shape.this.lx_componentHidden(lce);
    	}
    	public void componentShown(final LxComponentEvent lce)
    	{
    	  Shape.this.lx_componentShown(lce);
    	}
    	public void componentMorphed(LxComponentEvent lce)
    	{
    	  Shape.this.lx_componentMorphed(lce);
    	}
    };
    cmp.addComponentListener((LxComponentListener) lxComponentListener);

    lxMouseListener = new LxMouseAdapter()
    {
    	public void mousePressed(LxMouseEvent lme)
    	{
    	  Shape.this.lx_mousePressed(lme);
    	}
    	public void mouseReleased(LxMouseEvent lme)
    	{
    	  Shape.this.lx_mouseReleased(lme);
    	}
    	public void mousePopup(LxMouseEvent lme)
    	{
    	  Shape.this.lx_mousePopup(lme);
    	}
    };

    cmp.addMouseListener((LxMouseListener) lxMouseListener);

    lxMouseMotionListener = new LxMouseMotionListener()
    {
    	public void mouseDragged(LxMouseEvent lme)
    	{
    	  Shape.this.lx_mouseDragged(lme);
    	}
    };
    cmp.addMouseMotionListener((LxMouseMotionListener) lxMouseMotionListener);

    // Item events report selection changes, and itemStateChanged raises the shape when it is
    // selected.
    cmp.addItemListener(this);

    // Elements report style changes to this shape as a ChangeListener (see stateChanged). Groups
    // instead get an appearance listener that forwards changes of their member elements.
    if(cmp instanceof LxElement)
    {
      // Element listener
      ((LxElement) cmp).addVisualListener(this);
    } else if(cmp instanceof LxAbstractGroup)
    {
    	lxAppearanceListener = new LxAppearanceAdapter()
    	{
    		public void componentVisualChanged(LxAppearanceEvent lae)
    		{
    			Shape.this.lxGroup_componentVisualChanged(lae);
    		}
    		public void componentShapeChanged(LxAppearanceEvent lae)
    		{
    			Shape.this.lxGroup_componentShapeChanged(lae);
    		}
    	};
    	((LxAbstractGroup) cmp).addAppearanceListener((LxAppearanceListener) lxAppearanceListener);
    }
    
    // Set last, so updateShapeState and removeEventListeners treat the listeners as attached only
    // once all are registered.
    listeningForEvents = true;
	}

	protected void removeEventListeners(LxComponent cmp)
	{
    // The flag is cleared before any removal starts. One try block wraps all the removals, so an
    // IllegalArgumentException from any of them is swallowed.
    if(listeningForEvents)
    {
      listeningForEvents = false;
      try {
      cmp.removeComponentListener((LxComponentListener)lxComponentListener);
      cmp.removeMouseListener((LxMouseListener) lxMouseListener);
			cmp.removeMouseMotionListener((LxMouseMotionListener) lxMouseMotionListener);
      cmp.removeItemListener(this);
      if (cmp instanceof LxElement)
      {
        ((LxElement) cmp).removeVisualListener(this);
      } else  if (cmp instanceof LxAbstractGroup)
      {
        ((LxAbstractGroup) cmp).removeAppearanceListener((LxAppearanceListener)lxAppearanceListener);
      }
      } catch(IllegalArgumentException iae) {
      	// ignored: listeners that are not currently registered
      }
    }

	}

	public void setUiObject(final Object v)
  {
    final Object ui = super.getUiObject();
    // A replaced component is disconnected: its listeners are removed and its user data is
    // cleared. Passing the current object again skips this step.
    if(ui != null && v != ui && ui instanceof LxComponent)
    {
    	LxComponent cmp = (LxComponent) ui;
      removeEventListeners(cmp);
      cmp.setUserData(null);
    }
    super.setUiObject(v);

    if(v != null && v instanceof LxComponent)
    {
    	LxComponent cmp = (LxComponent) v;
      // The model takes the component's name, which keeps later createUiObject calls reusing this
      // component.
      if(getName() == null || !getName().equals(cmp.getName()))
      {
          this.setName(cmp.getName());
      }
      // When the component is already placed in a graph, its location overwrites the model
      // position.
      if(cmp.getGraph() != null)
      {
          this.updatePosition();
      }
      
      // The user data is the back-reference that restackChildrenTo uses to find the LinkShape
      // behind a link.
      cmp.setUserData(this);
      addEventListeners(cmp);
    }
  }

	/**
	 * This method will move child shapes to a corresponding position so they follow the base object.
	 * Key to this method is the "Center" point in the component as determined by the previous
	 * position and size.
	 * @param previousLocation
	 * @param previousSize
	 */
  protected void updateChildPositions(IPosition previousLocation, ISize previousSize)
  {
  	// Suppressed while this shape is being fitted around its children by resizeToMatch or
  	// resizeToMatchChildren, so the children stay where they are.
  	if(manuallyResizing)
  	{
  		return;
  	}
    // Both the old and new bounds are truncated to whole numbers. A child whose box overlaps the
    // old bounds is translated by the movement of the top-left corner. For example, a parent
    // moving from (0,0) to (10,0) moves a child at (20,20) to (30,20).
    Rectangle2D oldBounds = new Rectangle2D.Double(
        (int) previousLocation.getX(), (int) previousLocation.getY(),
        (int) previousSize.getWidth(), (int) previousSize.getHeight());

    IPosition currentLocation = this.getPosition();
    ISize currentSize = this.getSize();

    if(currentLocation == null || currentSize == null)
    {
    	return;
    }
    Rectangle2D newBounds = new Rectangle(
        (int) currentLocation.getX(), (int) currentLocation.getY(),
        (int) currentSize.getWidth(), (int) currentSize.getHeight());

    for(Iterator i = getChildIterator(); i.hasNext();)
    {
      final Shape child = (Shape) i.next();
      // leave the children of shapes that are being moved alone.
      if(child.isSelected() ||  (child instanceof LinkShape))
      {
        continue;
      }


      final Rectangle2D bounds = child.getBounds();
      final IPosition location = child.getPosition();
      if(location == null)
      {
      	continue;
      }

      final Position center = new Position(location.getX() + bounds.getWidth() / 2,
                                          location.getY() + bounds.getHeight() / 2);

      if(oldBounds.intersects(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()))
      {
        double deltaX = newBounds.getX() - oldBounds.getX();
        double deltaY = newBounds.getY() - oldBounds.getY();
        child.setPosition(location.getX() + deltaX, location.getY() + deltaY);
      } else
      {
        // A child lying wholly outside the old bounds moves according to the side its centre lies
        // on. For example, when a parent (0,0,100,100) widens to 150, a 10x10 child at (120,40)
        // has its centre at (125,45), which gives outcode RIGHT. ulDelta is (0,0) and lrDelta is
        // (50,0), so the child moves to (170,40).
        Size ulDelta = new Size(newBounds.getX() - oldBounds.getX(),
                                newBounds.getY() - oldBounds.getY());
        Size lrDelta = new Size((newBounds.getX() + newBounds.getWidth()) - (oldBounds.getX() + oldBounds.getWidth()),
                                (newBounds.getY() + newBounds.getHeight()) - (oldBounds.getY() + oldBounds.getHeight()));
       
        final int outcode = oldBounds.outcode(center.getX(), center.getY());
        final int outcodesToMatch = getOutcodeList(ulDelta, lrDelta);
        final int matched =  outcode & outcodesToMatch;
        // The centre lies on no side affected by the change, so the child stays put.
        if(matched == 0)
        {
          continue;
        }
        double deltaX = 0;
        double deltaY = 0;

        // A top side uses the top-left vertical change, a bottom side uses the lower-right change,
        // and otherwise the average of the two is used. The horizontal axis below follows the same
        // rule with left and right.
        if ((matched & TOP) > 0){
          deltaY = ulDelta.getHeight();
        }
        else if ((matched & BOTTOM) > 0) {
           deltaY = lrDelta.getHeight();
        } else {
          deltaY = ulDelta.getHeight()/2 + lrDelta.getHeight()/2;
        }

        if((matched & LEFT) > 0)
        {
          deltaX = ulDelta.getWidth();
        } else if ((matched & RIGHT) > 0)
        {
          deltaX = lrDelta.getWidth();
        }
        else {
          deltaX = ulDelta.getWidth()/2 + lrDelta.getWidth()/2;
        }

        child.setPosition(location.getX() + deltaX, location.getY() + deltaY);
      }
    }
  }

	/**
	 * If a child is moved relative to this parent object, then the parent will be moved according to
	 * the delta of the child's movement.  If this object already moved the child, then no adjustment
	 * is made.
	 * @param child
	 * @param previousLocation
	 * @param previousSize
	 */
  protected void updateFromChildMovement(IShape child, IPosition previousLocation, ISize previousSize)
  {
  	// This is the mirror of updateChildPositions with the roles swapped: the moved child's old and
  	// new bounds are compared against this parent's bounds. It is called from a fixed child's
  	// setPosition with the child's current size as previousSize.
  	if(manuallyResizing)
  	{
  		return;
  	}
		// If this parent is currently selected (being moved), then we wouldn't expect a secondary move.
  	if(isSelected())
  	{
  		return;
  	}
  	
  	// link shapes don't adjust the parent
  	if(child instanceof LinkShape)
  	{
  		return;
  	}

    Rectangle2D oldBounds = new Rectangle2D.Double((int) previousLocation.getX(), (int) previousLocation.getY(),
                                                    (int) previousSize.getWidth(), (int) previousSize.getHeight());

    IPosition currentLocation = child.getPosition();
    ISize currentSize = child.getSize();

    if(currentLocation == null || currentSize == null)
    {
    	return;
    }
    Rectangle2D newBounds = new Rectangle((int) currentLocation.getX(), (int) currentLocation.getY(), (int) currentSize.getWidth(), (int) currentSize.getHeight());
    final Rectangle2D bounds = this.getBounds();
    final IPosition location = this.getPosition();
    if(location == null)
    {
    	return;
    }

    final Position center = new Position(location.getX() + bounds.getWidth() / 2,
                                        location.getY() + bounds.getHeight() / 2);

    // Example: a child at (10,10,20,20) moves to (15,10) inside a parent at (0,0,100,100), so the
    // parent moves by (5,0). The parent's updateChildPositions then tries to move the child back,
    // but the child is still inside setPosition and ignores it.
    if(oldBounds.intersects(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()))
    {
      double deltaX = newBounds.getX() - oldBounds.getX();
      double deltaY = newBounds.getY() - oldBounds.getY();
      this.setPosition(location.getX() + deltaX, location.getY() + deltaY);
    } else
    {
      Size ulDelta = new Size(newBounds.getX() - oldBounds.getX(),
                              newBounds.getY() - oldBounds.getY());
      Size lrDelta = new Size((newBounds.getX() + newBounds.getWidth()) - (oldBounds.getX() + oldBounds.getWidth()),
                              (newBounds.getY() + newBounds.getHeight()) - (oldBounds.getY() + oldBounds.getHeight()));
     
      final int outcode = oldBounds.outcode(center.getX(), center.getY());
      final int outcodesToMatch = getOutcodeList(ulDelta, lrDelta);
      final int matched =  outcode & outcodesToMatch;
      if(matched == 0)
      {
        return;
      }
      double deltaX = 0;
      double deltaY = 0;

      if ((matched & TOP) > 0){
        deltaY = ulDelta.getHeight();
      }
      else if ((matched & BOTTOM) > 0) {
         deltaY = lrDelta.getHeight();
      } else {
        deltaY = ulDelta.getHeight()/2 + lrDelta.getHeight()/2;
      }

      if((matched & LEFT) > 0)
      {
        deltaX = ulDelta.getWidth();
      } else if ((matched & RIGHT) > 0)
      {
        deltaX = lrDelta.getWidth();
      }
      else {
        deltaX = ulDelta.getWidth()/2 + lrDelta.getWidth()/2;
      }

      this.setPosition(location.getX() + deltaX, location.getY() + deltaY);
    }
  }

  // These bit values equal Rectangle2D's OUT_LEFT, OUT_TOP, OUT_RIGHT and OUT_BOTTOM, so they can
  // be ANDed directly with outcode().
  private static final int LEFT = 0x1;
  private static final int TOP = 0x2;
  private static final int RIGHT = 0x4;
  private static final int BOTTOM = 0x8;

  // Builds the union of sides affected by the corner changes. For example, a pure horizontal move
  // changes both the top-left and lower-right x values, giving LEFT|TOP|BOTTOM|RIGHT = 15, so
  // every outside child matches. Zero deltas give 0, and no child moves.
  protected int getOutcodeList(Size ulDelta, Size lrDelta)
  {
    int outcodes = 0;
    if(ulDelta.getWidth() != 0)
    {
      outcodes |= LEFT;
      outcodes |= TOP;
      outcodes |= BOTTOM;
    }
    if(ulDelta.getHeight() != 0)
    {
      outcodes |= LEFT;
      outcodes |= RIGHT;
      outcodes |= TOP;
    }
    if(lrDelta.getWidth() != 0)
    {
      outcodes |= TOP;
      outcodes |= BOTTOM;
      outcodes |= RIGHT;
    }
    if(lrDelta.getHeight() != 0)
    {
      outcodes |= LEFT;
      outcodes |= BOTTOM;
      outcodes |= RIGHT;
    }
    return outcodes;
  }

  /**
   * Resize this shape to match the child shape.
   * @param childShape
   */
  public void resizeToMatch(IShape childShape)
  {
  	// Nothing happens when the child already lies inside this shape.
  	Rectangle2D baseBounds = getBounds();
  	Rectangle2D childBounds = childShape.getBounds();
  	if(baseBounds.contains(childBounds))
  	{
  		return;
  	}
  	Rectangle2D newBounds = new Rectangle2D.Double();
  	Rectangle.union(baseBounds, childBounds, newBounds);
  	// After a growing union, 5 is added to the width and height. For example, a base of
  	// (0,0,100,100) and a child at (90,90,20,20) give a union of (0,0,110,110), which becomes
  	// (0,0,115,115).
  	if(!newBounds.equals(baseBounds))
  	{	// need to enlarge the bounds
  		// account for rounding things up.
			newBounds.setRect(newBounds.getX(), newBounds.getY(), newBounds.getWidth()+5, newBounds.getHeight()+5);  		
  	}
		try
		{
			// The flag keeps the children in place while this shape moves and grows. setSize still
			// calls resizeToMatch on this shape's own parent.
			manuallyResizing = true;
			setPosition(newBounds.getX(), newBounds.getY());
			setSize(newBounds.getWidth(), newBounds.getHeight());
		} finally
		{
			manuallyResizing = false;
		}
  }

  /**
   * Resizes the object to match its children.  Doesn't let objects move too far.
   */
  public void resizeToMatchChildren()
  {
  	// Each child first enlarges this shape through resizeToMatch. The children's bounding box is
  	// then padded and set exactly, which can also shrink the shape. For example, children spanning
  	// (50,40) to (200,120) give position (25,15) and size 200x130.
  	Position upperLeft = new Position(Double.MAX_VALUE, Double.MAX_VALUE);
  	Position lowerRight = new Position(0,0);
  	int childrenChecked = 0;
  	
  	for(Iterator i = this.getChildIterator(); i.hasNext(); )
  	{
  		Shape shape = (Shape) i.next();
  		resizeToMatch(shape);
  		++childrenChecked;
  		IPosition p = shape.getPosition();
  		ISize s = shape.getSize();
  		if (p.getX() < upperLeft.getX())
  		{
  			upperLeft.setX(p.getX());
  		}
  		if (p.getY() < upperLeft.getY())
  		{
  			upperLeft.setY(p.getY());
  		}
  		if (p.getX() + s.getWidth() > lowerRight.getX())
  		{
  			lowerRight.setX(p.getX() + s.getWidth());
  		}
  		if (p.getY() + s.getHeight() > lowerRight.getY())
  		{
  			lowerRight.setY(p.getY() + s.getHeight());
  		}
  	}
  	
  	// With no children the shape keeps its current bounds.
  	if (childrenChecked > 0)
  	{
  		try
  		{
  			this.manuallyResizing = true;
	  		//  make up for rounding errors, let the children move to the bottom shape.
	  		upperLeft.setX(upperLeft.getX() - RESIZE_TO_MATCH_PAD);
	  		upperLeft.setY(upperLeft.getY() - RESIZE_TO_MATCH_PAD);
	  		lowerRight.setX(lowerRight.getX() + RESIZE_TO_MATCH_PAD);
	  		lowerRight.setY(lowerRight.getY() + RESIZE_TO_MATCH_PAD);
	  		setPosition(upperLeft.getX(), upperLeft.getY());
	  		setSize(lowerRight.getX() - upperLeft.getX(), lowerRight.getY() - upperLeft.getY());
  		} finally
  		{
  			this.manuallyResizing = false;
  		}
  	}
  }

	public void itemStateChanged(ItemEvent e)
	{
		// Events for components other than this shape's own are ignored.
		LxComponent cmp = (LxComponent) e.getItem();
		if(cmp != this.getUiObject())
		{
			return;
		}

		// A state change of 1 is ItemEvent.SELECTED. The raise runs only when the event arrives on
		// the Swing thread, and it is deferred until the current event has been handled.
		if(e.getStateChange() == 1)
		{
		  if(SwingUtilities.isEventDispatchThread())
		  {
		    SwingUtilities.invokeLater(new Runnable(){
		      public void run()
		      {
		        Shape.this.raise();
		      }
		    });
		  }
		}
	}

  public void checkViewBoundaries()
  {
    Object ob = this.getUiObject();
    // Does nothing when there is no UI object or it is not an LxComponent.
    if(ob != null && ob instanceof LxComponent)
    {
      checkViewBoundaries((LxComponent) ob);
    }
  }
	/**
	 * This method will check to only ensure that the positive x and y are being used.
	 */
  public void checkViewBoundaries(LxComponent cmp)
  {
    // Negative coordinates are clamped to 0 before the far edges are measured.
    if(cmp.getX() < 0)
    {
      cmp.setX(0);
    }
    if(cmp.getY() < 0)
    {
      cmp.setY(0);
    }

   	double maxX = cmp.getX() + cmp.getWidth();
   	double maxY = cmp.getY() + cmp.getHeight();
		LxAbstractGraph graph = cmp.getGraph();
	  if (graph != null)
	  {
	    // A view grows whenever the shape's far edge exceeds its current size. The new size is
	    // zoom times (edge + 20) but never smaller than the view already is. For example, with
	    // zoom 1 and a view of 800x600, an edge at (850,300) makes the view 870x600.
	    for(int i = 0; i < graph.getViewCount(); i++)
	    {
	      LxAbstractView view = graph.getView(i);
	      Dimension size = view.getSize();

	      // Take zoom into account
	      double zoom = view.getZoomFactor();
	      double width = zoom * (maxX + 20);
	      double height = zoom * (maxY + 20);
	      double viewWidth = size.getWidth();
	      double viewHeight = size.getHeight();

	      if(maxX > viewWidth
	         || maxY > viewHeight)
	      {
	          // Preferred size is used in Swing to determine dimension of component
	          if(width < viewWidth)
	          {
	          	width = viewWidth;
	          }
	          if(height < viewHeight)
	          {
	          	height = viewHeight;
	          }

	      
	          // Both the preferred size and the actual size are set, so scrolling containers pick
	          // up the new extent.
	          view.setPreferredSize(new Dimension((int) width, (int) height));
	          view.setSize((int) width, (int) height);
	      }
	    }
	  }
	}

	public boolean isMoving()
	{
	  // True only while setPosition is running on this shape.
	  return shapeMoving;
	}
	
	public boolean isSelected()
	{
		// Selection state lives only in the component; a shape without a UI object reports false.
		if (this.getUiObject() != null)
		{
			final LxComponent lx = (LxComponent)this.getUiObject();
			return lx.isSelected();
		}
		else
		{
			return false;
		}
	}

	//-- Events --//

	public void lx_componentMoved(LxComponentEvent lce)
	{
		Shape parent = (Shape) this.getParent();
		if(parent == null || !parent.isMoving())
		{
			// When parent is moving, parent will be responsible to check view boundaries.
			this.checkViewBoundaries();
		}
		// Pulls the new location into the model, which triggers the child and parent follow-up
		// moves.
		updatePosition();
	}

	public void lx_componentResized(LxComponentEvent lce)
	{
		// Pulls the component's size into the model; setSize returns at once when the size is
		// unchanged.
		updateSize();
	}

	// Implementation of ChangeListener
	public void stateChanged(ChangeEvent ce)
	{
		// Called by the element's visual listener. setLineColor and setPaint push the values back
		// through updateShapeState, which detaches the listeners first, so the echo cannot loop.
		Object ob = this.getUiObject();
		if(ob != null && ob instanceof LxElement)
		{
			LxElement cmp = (LxElement) ob;
			this.setLineColor(cmp.getLineColor());
			this.setPaint(cmp.getPaint());
			this.transparency = cmp.getTransparency();		
	    _objectChanged();
		}
	}

	public void lx_componentMorphed(LxComponentEvent lce)
	{
    // Fields are assigned directly rather than through setters, so the values are not pushed back
    // to the component.
    LxComponent cmp = lce.getComponent();
    if(cmp instanceof LxElement)
    {
    	this.lineThickness = ((LxElement) cmp).getLineThickness();
    	this.lineDashes = ((LxElement) cmp).getLineDashes();
      _objectChanged();
    }
	}

	public void lxGroup_componentShapeChanged(LxAppearanceEvent lae)
	{
		// Handles a shape change of one member element of a group, reading its line thickness and
		// dashes like lx_componentMorphed.
		LxComponent component = lae.getComponent();
		if(!(component instanceof LxElement))
		{
			return;
		}
		LxElement cmp = (LxElement) component;
		this.lineThickness = cmp.getLineThickness();
		this.lineDashes = cmp.getLineDashes();
		_objectChanged();
	}

	public void lxGroup_componentVisualChanged(LxAppearanceEvent lae)
	{
		// Copies the changed member element's colour, paint and transparency into the model, as
		// stateChanged does for a single element.
		LxComponent component = lae.getComponent();
		if(!(component instanceof LxElement))
		{
			return;
		}
		LxElement cmp = (LxElement) component;
		this.setLineColor(cmp.getLineColor());
		this.setPaint(cmp.getPaint());
		this.transparency = cmp.getTransparency();
    _objectChanged();
	}

	public void lx_componentHidden(LxComponentEvent lce)
	{
    LxComponent cmp = lce.getComponent();
    // Ignores events from other components. Hides the model only when it is still visible, so the
    // echo from setVisible stops here.
    if(cmp != this.getUiObject())
    {
      return;
    }

    if(this.isVisible())
    {
      this.setVisible(false);
    }
	}

	public void lx_componentShown(LxComponentEvent lce)
	{
	  LxComponent cmp = lce.getComponent();
	  // Mirror of lx_componentHidden for the shown state.
	  if(cmp != this.getUiObject())
	  {
	    return;
	  }

	  if(!this.isVisible())
	  {
	    this.setVisible(true);
	  }
	}

	public void lx_componentRemoved(LxContainerEvent lce)
	{
		// Detaches this shape from its parent, then removes every child and each child's component
		// from its graph.
		if(parent != null)
		{
			parent.removeChild(this);
		}
		// The children are copied into an array first, because removeChild changes childShapes
		// during the loop.
		Shape[] children = (Shape[]) childShapes.toArray(new Shape[0]);
		for(int i = 0; i < children.length; i++)
		{
		  removeChild(children[i]);
      LxComponent cmp = (LxComponent) children[i].getUiObject();
      if(cmp != null && cmp.getGraph() != null)
      {
        cmp.getGraph().remove(cmp);
      }
		}

	}

	/**
	 * When you select a component and click the arrows on the jtoolbar, the component actually gets restacked.  However, when you use
	 * Looox's built in movement, no restack occurs.  Therefore, waiting for componentRestacked() only catches some restacks.  The result
	 * is that its possible for shape stackOrder to get out of synch with the available stacking order.
	 */
  public void lx_componentRestacked(LxContainerEvent lce)
  {
    // Refreshes this shape's own index, then moves every child to the index just above it. For
    // example, a parent at index 3 sends each child to index 4. The flag blocks re-entry when the
    // children's restacks report back here.
    if(!(this.getUiObject() instanceof LxComponent))
    {
      return;
    }

  	LxComponent cmp = (LxComponent) this.getUiObject();
  	LxAbstractGraph graph = cmp.getGraph();
  	updateStackOrder(graph, cmp);
    // Don't re-enter while the children are being restacked.
  	if(modifyingStackOrder)
  	{
  		return;
  	}
  	try
  	{
  		modifyingStackOrder = true;
  	  restackChildrenTo(stackOrder + 1);
  	} finally
  	{
  		modifyingStackOrder = false;
  	}
  }

  // The mouse hooks are left empty here so subclasses can override them; the mouse adapters
  // forward to them.
  public void lx_mouseReleased(LxMouseEvent me)
  {
  }

  public void lx_mousePressed (LxMouseEvent me)
  {
  }

  public void lx_mouseDragged (LxMouseEvent me)
  {
  }

  public void lx_mousePopup(LxMouseEvent me)
  {
    // Delegates the popup to the owning diagram, passing this shape and the event.
    final IDiagram diagram = this.getDiagram();
    diagram.rightClick(this, me);
  }

  // The copy constructor calls this on each child to build the copied subtree.
  public abstract Object clone();

  public void close()
  {
		// Disconnect the UI references before the superclass closes.
    LxComponent c = (LxComponent)this.getUiObject();
    // setUiObject(null) runs removeEventListeners on the old component, so LooX events stop
    // reaching this shape before the superclass closes.
    if(c != null )
    {
      this.setUiObject(null);
      c.setUserData(null);
    }
    super.close();
  }
}
