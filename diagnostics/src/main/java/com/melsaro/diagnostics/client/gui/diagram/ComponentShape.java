/*
 * Represents a labeled diagram component that owns port children and a hidden rectangular frame
 * drawn a fixed gap outside its UI node. The frame is created with the shape and refitted on every
 * update, move or resize. It is kept in the node's graph at a matching stacking position and is
 * shown briefly by flashContainment. Port visibility is a shape-wide switch. Hiding a port moves
 * its links onto this shape's UI and records them; showing the port moves them back. Moves and
 * mouse releases are forwarded to the Diagram for its container handling.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxAbstractRectangle;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxComponentEvent;
import com.loox.jloox.LxHandle;
import com.loox.jloox.LxMouseEvent;
import com.loox.jloox.LxRectangle;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Timer;

public class ComponentShape extends LabeledShape {
	static final long serialVersionUID = -5535409201145916366L;

     //	For the containmentShape
     private final static int CONTAINMENT_GAP = 7;
     /**
      * Transient, so the frame is not written when the shape is serialized; both constructors
      * create it.
      */
     private transient LxAbstractRectangle containmentShape;
     
     private transient Timer flashTimer;
    /**
     * Maps each hidden PortShape to the array of links that were moved from it onto this shape's
     * UI.
     */
    private transient HashMap   portShapesToLinks;
    /**
     * Shape-wide switch for PortShape children; updateChildShape copies it onto each port, so
     * ports start hidden.
     */
    private boolean portsAreVisible = false;

	public ComponentShape() { 
		this((String)null, null); 
	}
    
    /**
     * Constructor
     * 
     * @param aName java.lang.String
     * 
     */
    public ComponentShape(String aName) {
    	this(aName, null);
    }
    
    public ComponentShape(String aName, Diagram diagram) {
    	super(aName, diagram);
    	portShapesToLinks = new HashMap();
    	createContainmentShape();
    }
    
    public ComponentShape(ComponentShape source) {
    	super(source);
    	portShapesToLinks = new HashMap();
    	createContainmentShape();
    }

    public Object clone() {
    	return new ComponentShape(this);
    }
     
    
    
    public boolean portsAreVisible() { return portsAreVisible; }
    /**
     * Applies the flag to every direct PortShape child, then signals the change through
     * _objectChanged.
     */
    public void setPortsAreVisible(boolean v) {
    	portsAreVisible = v;
    	
    	Iterator childIterator = getChildIterator();
    	while(childIterator.hasNext()) {
    	    Shape shape = (Shape) childIterator.next();
    	    if(shape instanceof PortShape){
    	        shape.setVisible(v);
    	    }
    	}
    	
    	_objectChanged();
    }

    /**
     * Non-port children go straight to the superclass. A port child changes only when it is being
     * hidden while this shape is hidden, or shown while this shape is visible and ports are
     * switched on. For example, showing a port while portsAreVisible is false has no effect.
     */
    public void setChildVisible(Shape child, boolean v) {
    	if (!(child instanceof PortShape)) {
    		super.setChildVisible(child, v);
    	}
    	
    	if ((!v && !isVisible() ||
    			(v && isVisible()) && portsAreVisible)){
    		super.setChildVisible(child, v);
    	}
    	
    }
    
    
	/**
	 * Ignores ports that are not direct children and does nothing until both UI objects exist. On
	 * hide, each link end on the port's UI is moved to handle 0 of this shape's UI.
	 */
	public void childPortVisibilityChanged(PortShape child, boolean v) {
		if (!hasChild(child, false)) {
			return;
		}
		
        LxComponent ui = (LxComponent)getUiObject();
        LxComponent childUi = (LxComponent)child.getUiObject();
        
        if (ui != null && childUi != null) {
        	if (!v) {
        		LxAbstractLink[] links = ui.getGraph().getLinks(childUi);
        		if (links == null || links.length <=0) {
        			//	There are no links to disconnect
            		return;
        		}

        		//	Search through the links connected to the child; see if there
        	    //	is a handle for that link that is connected to the child, if
        	    //	so change that handle to attach to the parent and add the
        	    //	link to the child-link map
        	    for (int i = 0; links != null && i < links.length; i++) {
        	    	if (links[i].getHandle1().getComponent() == childUi) {
        	    		links[i].setHandles(ui.getHandle(0), links[i].getHandle2());
        	    	}
        	    	else if (links[i].getHandle2().getComponent() == childUi) {
        	    		links[i].setHandles(links[i].getHandle1(), ui.getHandle(0));
        	    	}
        	    }
        	    
        	    //	Store this set of links so they can be reconnected to
        	    //	the child when the child is made visible again
        	    portShapesToLinks.put(child, links);
        	}
        	
        	else {
        		// Get links
        		LxAbstractLink[] links = (LxAbstractLink[]) portShapesToLinks.get(child);
        		// Only links recorded when the port was hidden are handled. Their ends on this
        		// shape's UI go back to handle 0 of the port's UI, and then the record is dropped.
        		if (links == null || links.length <= 0) {
        			//	No stored links to reconnect
            		return;
        		}
        		
        		for (int i = 0; links != null && i < links.length; i++) {
        	    	if (links[i].getHandle1().getComponent() == ui) {
                        links[i].setHandles(childUi.getHandle(0), links[i].getHandle2());
        	    	}
        	    	else if (links[i].getHandle2().getComponent() == ui) {
        	    		links[i].setHandles(links[i].getHandle1(), childUi.getHandle(0));
        	    	}
        	    }
        		
        		//	Remove the links from the hashmap
        	    portShapesToLinks.remove(child);
        	}
        }
        
    }
    

    public Shape getBaseParent() {
    	return this;
    }
    
     protected void updateChildShape(LxAbstractGraph graph, Shape child) {
    	super.updateChildShape(graph, child);
    	
    	if (child instanceof PortShape) {
    		child.setVisible(portsAreVisible);
    	}
    }
    
    public void updateShape(Object graph) {
    	super.updateShape(graph);
    	
    	LxComponent cmp = (LxComponent)getUiObject();
    	updateContainmentShape(cmp);

    	cmp.setOpaque(true);
    }
    
    /**
     * Builds the frame as a hidden, unselectable, zero-size rectangle with shadow 2.0, and strips
     * every handle it was created with.
     */
    private void createContainmentShape() {
    	containmentShape = new LxRectangle(new Rectangle(0,0,0,0));
        containmentShape.setVisible(false);
        containmentShape.setSelectable(false);
        containmentShape.setShadowThickness(2.0);
        
        LxHandle[] handles = containmentShape.getHandles();
        for (int i=0; i<handles.length; i++) {
        	containmentShape.removeHandle(handles[i]);
        }
    }
    
    /**
     * Places the frame CONTAINMENT_GAP outside the node on each side. Example: a node at (100, 50)
     * sized 80 by 40 gives a frame at (93, 43) sized 94 by 54.
     */
    private void updateContainmentShape(LxComponent node) {
        if (node == null) { return; }
        containmentShape.setLocation(node.getX()-CONTAINMENT_GAP, 
                node.getY()-CONTAINMENT_GAP);
        containmentShape.setSize(node.getWidth()+(CONTAINMENT_GAP*2),
                node.getHeight()+(CONTAINMENT_GAP*2));
        
        
        if (containmentShape.getUserData() != node) {
            containmentShape.setUserData(node);
        }
        
        LxAbstractGraph graph = node.getGraph();
        if (graph != null) {
        	// The frame is added to a graph only once. It is then stepped down by the index gap to
        	// the node, so it sits at the node's stacking position rather than where add left it.
        	if (containmentShape.getGraph() != graph) {
                graph.add(containmentShape);
                int diff = graph.getComponentIndex(containmentShape) - graph.getComponentIndex(node);
                for (int i=0; i<diff; i++) {
                    graph.stepDown(containmentShape);
                }
            }
        }
    }
    
    /**
     * The frame is raised before the shape here, and lowered after the shape in lower(), so each
     * operation finishes by moving the shape after its frame.
     */
    public void raise() {
        LxAbstractGraph graph = containmentShape.getGraph();
        if (graph != null) {
            graph.raise(containmentShape);
        }
    	super.raise();
    }
    
    public void lower() {
        super.lower();
        LxAbstractGraph graph = containmentShape.getGraph();
        if (graph != null) {
            graph.lower(containmentShape);
        }
    }
    
    /**
     * A negative target sends the frame to the bottom. Otherwise the frame is stepped from the
     * index returned by updateStackOrder to targetLocation - 2. Example: current 10 with target 5
     * gives 7 steps down, and current 1 with target 5 gives 2 steps up.
     */
    public void restackChildrenTo(int targetLocation) {
        super.restackChildrenTo(targetLocation);
        LxAbstractGraph graph = containmentShape.getGraph();
        if (targetLocation < 0) {
            graph.lower(containmentShape);
        } else {
            int current = updateStackOrder();
            if (current > targetLocation-2) {
                for (int i=0; i<current-(targetLocation-2); i++) {
                    graph.stepDown(containmentShape);
                }
            } else if (targetLocation-2 > current){
                for (int i=0; i<targetLocation-2-current; i++) {
                    graph.stepUp(containmentShape);
                }
            }
        }
    }
    
    /**
     * Shows the frame now, then starts one-shot Swing timers: an off at duration, and for each i
     * from 1 to count - 1 an on at 2i·duration and an off at (2i+1)·duration. Example: count 3
     * with duration 200 gives on at 0, off at 200, on at 400, off at 600, on at 800 and off at
     * 1000. Each off resets the line colour to black.
     */
    public void flashContainment(final int count, final int duration, 
    		final Color lineColor) {
    	if (lineColor != null)
            containmentShape.setLineColor(lineColor);
    	
    	setContainmentVisible(true);
    	
    	ActionListener off = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            	setContainmentVisible(false);
            	containmentShape.setLineColor(Color.black);
            }
        };
        ActionListener on = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            	if (lineColor != null)
                    containmentShape.setLineColor(lineColor);
            	setContainmentVisible(true);
            }
        };
        
        Timer t = new Timer(duration, off);
        t.setRepeats(false);
        t.start();
    	
        for (int i=1; i<count; i++) {
        	t = new Timer(duration * (i*2), on);
        	t.setRepeats(false);
        	t.start();
        	t = new Timer(duration * (i*2 + 1), off);
        	t.setRepeats(false);
        	t.start();
        }
    }
    
    public void setContainmentVisible(boolean visible){ 
        containmentShape.setVisible(visible);
    }
    
    
     /**
      * Refits the frame to the moved component; only a selected component is passed to the
      * diagram's checkForNewContainer.
      */
     public void lx_componentMoved(LxComponentEvent lce){
         super.lx_componentMoved(lce);
         
         LxComponent cmp = lce.getComponent();
         updateContainmentShape(cmp);
         
         if (!cmp.isSelected()){ return; }
         
         ((Diagram)getDiagram()).checkForNewContainer(cmp, null, null);
     }
     
     public void lx_componentResized(LxComponentEvent lce){
         super.lx_componentResized(lce);
         LxComponent cmp = lce.getComponent();
         updateContainmentShape(cmp);
     }

     /**
      * Every mouse release is passed to the diagram's finishNewContainer.
      */
     public void lx_mouseReleased(LxMouseEvent lme){
         super.lx_mouseReleased(lme);
         LxComponent lx = lme.getLxComponent();
         ((Diagram)getDiagram()).finishNewContainer(lx, null);
     }

}
